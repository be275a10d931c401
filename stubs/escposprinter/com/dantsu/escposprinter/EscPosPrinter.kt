// Stand-in for the ESC/POS printer library (com.dantsu.escposprinter), which no package registry here serves.
// Written from the app's calls alone (BluetoothPrinterManager), with only the members it uses.
package com.dantsu.escposprinter

import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection
import com.dantsu.escposprinter.exceptions.EscPosEncodingException
import com.dantsu.escposprinter.exceptions.EscPosParserException
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset

/**
 * Prints a ticket's formatted text: each line may hold [L], [C] and [R] parts (left, centre, right within
 * charsPerLine characters) and <b>…</b> for bold. dpi and widthMm only matter for images, which tickets don't use.
 */
class EscPosPrinter(
    private val connection: BluetoothConnection,
    dpi: Int,
    widthMm: Float,
    private val charsPerLine: Int
) {
    /**
     * The encoding is fixed here, whereas the library lets the constructor choose a charset
     * encoding.
     */
    private val charset = Charset.forName("windows-1252")

    fun printFormattedText(text: String): EscPosPrinter {
        val out = ByteArrayOutputStream()
        out.write(INIT)
        out.write(CODE_PAGE_1252)
        for (line in text.split("\n")) printLine(out, line)
        // Every call feeds and cuts, unlike the library's printFormattedText, which only feeds and
        // leaves cutting to printFormattedTextAndCut.
        out.write(FEED_AND_CUT)
        connection.write(out.toByteArray())
        return this
    }

    private fun printLine(out: ByteArrayOutputStream, line: String) {
        val parts = ALIGN.findAll(line).map { it.groupValues[1] to it.range }.toList()
        val segments = if (parts.isEmpty()) listOf('L' to line) else
            parts.mapIndexed { i, (align, range) ->
                align[0] to line.substring(range.last + 1, parts.getOrNull(i + 1)?.second?.first ?: line.length)
            }
        if (segments.size == 1) {
            out.write(byteArrayOf(ESC, 'a'.code.toByte(), "LCR".indexOf(segments[0].first).toByte()))
            writeText(out, segments[0].second)
        } else {
            val (left, centre, right) = "LCR".map { a -> segments.filter { it.first == a }.joinToString("") { it.second } }
            val leftPad = if (centre.isEmpty()) 0 else maxOf(0, (charsPerLine - width(centre)) / 2 - width(left))
            val rightPad = maxOf(1, charsPerLine - width(left) - leftPad - width(centre) - width(right))
            out.write(byteArrayOf(ESC, 'a'.code.toByte(), 0))
            writeText(out, left + " ".repeat(leftPad) + centre + " ".repeat(rightPad) + right)
        }
        out.write(byteArrayOf(ESC, 'E'.code.toByte(), 0, '\n'.code.toByte()))
    }

    /** Printed width of a segment: its text without tags. */
    private fun width(text: String) = TAG.replace(text, "").length

    private fun writeText(out: ByteArrayOutputStream, text: String) {
        var i = 0
        while (i < text.length) {
            if (text[i] == '<') {
                val end = text.indexOf('>', i)
                if (end < 0) throw EscPosParserException("Etiqueta sin cerrar: ${text.substring(i)}")
                // Only <b> and </b> change the output; any other tag is dropped silently, whereas
                // the library also handles tags such as <u> and <font>.
                when (text.substring(i + 1, end).trim().lowercase()) {
                    "b" -> out.write(byteArrayOf(ESC, 'E'.code.toByte(), 1))
                    "/b" -> out.write(byteArrayOf(ESC, 'E'.code.toByte(), 0))
                }
                i = end + 1
            } else {
                val end = text.indexOf('<', i).let { if (it < 0) text.length else it }
                val chunk = text.substring(i, end)
                if (!charset.newEncoder().canEncode(chunk)) throw EscPosEncodingException("Caracteres no imprimibles: $chunk")
                out.write(chunk.toByteArray(charset))
                i = end
            }
        }
    }

    companion object {
        private const val ESC: Byte = 0x1B
        private val INIT = byteArrayOf(ESC, '@'.code.toByte())
        private val CODE_PAGE_1252 = byteArrayOf(ESC, 't'.code.toByte(), 16)
        private val FEED_AND_CUT = byteArrayOf(ESC, 'd'.code.toByte(), 3, 0x1D, 'V'.code.toByte(), 1)
        private val ALIGN = Regex("\\[([LCR])\\]")
        private val TAG = Regex("<[^>]*>")
    }
}
