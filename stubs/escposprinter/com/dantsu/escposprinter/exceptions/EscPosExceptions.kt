// Stand-in for the ESC/POS printer library (com.dantsu.escposprinter), which no package registry here serves.
// Written from the app's calls alone (BluetoothPrinterManager), with only the members it uses.
package com.dantsu.escposprinter.exceptions

/** A barcode the ticket asks for can't be printed. */
class EscPosBarcodeException(message: String) : Exception(message)

/** The printer can't be reached, or a write to it failed. */
class EscPosConnectionException(message: String) : Exception(message)

/** The ticket's text has characters the printer's code page lacks. */
class EscPosEncodingException(message: String) : Exception(message)

/** The ticket's formatted text is malformed. */
class EscPosParserException(message: String) : Exception(message)
