/*
 * Acts as the WebChromeClient for a WebView and turns page requests into native UI. File picks
 * become a chooser intent, with a camera capture added when images may be wanted. JavaScript
 * alert, confirm and prompt become AlertDialogs, and geolocation prompts are answered from the
 * app's location permission. Error console messages go to Crashlytics and EventLog, and load
 * progress drives the ProgressBar. onShowFileChooser stores the WebView callback, then either
 * opens the chooser or records the params and asks for the camera permission first; results come
 * back through the launchers passed in, while the public fields hold the pending callback, photo
 * URI and params between these steps.
 */
package app.webview

import logging.EventLog

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.EditText
import android.widget.ProgressBar

import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Handles file-chooser, JS dialogs, geolocation, console messages, and loading progress.
 */
class FileChooserChromeClient(
    private val activity: Activity,
    private val progressBar: ProgressBar,
    private val fileChooserLauncher: ActivityResultLauncher<Intent>,
    private val cameraPermissionLauncher: ActivityResultLauncher<String>
) : WebChromeClient() {

    /** Callback de WebView para pasar las URIs seleccionadas */
    var filePathCallback: ValueCallback<Array<Uri>>? = null

    /** URI donde se guarda la foto tomada por la cámara */
    var cameraPhotoUri: Uri? = null

    /** FileChooserParams pendientes de ejecutar cuando se conceda permisos de cámara */
    var pendingFileChooserParams: FileChooserParams? = null

    // -- File chooser --

    override fun onShowFileChooser(
        webView: WebView,
        callback: ValueCallback<Array<Uri>>,
        params: FileChooserParams
    ): Boolean {
        // Only one chooser request may be open. Answering the previous callback with null ends
        // that request, which WebView requires before it will show another chooser.
        filePathCallback?.onReceiveValue(null)
        filePathCallback = callback

        // One accept entry may hold several comma-separated types, so entries are split and
        // normalised; for example ["Image/PNG, .pdf"] becomes ["image/png", ".pdf"].
        val acceptTypes = params.acceptTypes
            ?.flatMap { it.split(",") }
            ?.map { it.trim().lowercase() }
            ?: emptyList()

        // An empty string counts as any type, so [""] asks for the camera, while an empty array
        // yields no entries and skips it.
        val wantsCamera = acceptTypes.any {
            it.startsWith("image") || it == "*/*" || it.isEmpty()
        }

        if (wantsCamera) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                launchFileChooserWithCamera(params)
            } else {
                // The params are kept for after the permission answer; this class only writes
                // them.
                pendingFileChooserParams = params
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
        } else {
            launchFileChooserOnly(params)
        }
        return true
    }

    private fun resolveAcceptType(params: FileChooserParams?): String {
        return params?.acceptTypes
            ?.firstOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: "*/*"
    }

    /**
     * cameraPhotoUri is set to the content URI of a newly created photo file, and the capture
     * intent writes into that file.
     */
    fun launchFileChooserWithCamera(params: FileChooserParams? = null) {
        val cameraIntents = mutableListOf<Intent>()
        try {
            val photoFile = createImageFile()
            // The authority must match a FileProvider declared as packageName.fileprovider. If it
            // or the file creation throws, the exception is caught and only the gallery intent is
            // offered.
            cameraPhotoUri = FileProvider.getUriForFile(
                activity, "${activity.packageName}.fileprovider", photoFile
            )
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri)
            }.also { cameraIntents.add(it) }
        } catch (_: Exception) {
            // Si falla la cámara, seguir sin ella
        }

        val galleryIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = resolveAcceptType(params)
        }

        val chooser = Intent.createChooser(galleryIntent, "Seleccionar archivo")
        if (cameraIntents.isNotEmpty()) {
            // EXTRA_INITIAL_INTENTS lists the camera capture as an extra choice beside the apps
            // that handle the gallery intent.
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toTypedArray())
        }
        fileChooserLauncher.launch(chooser)
    }

    /**
     * Same chooser without a capture option; cameraPhotoUri is left as it was.
     */
    fun launchFileChooserOnly(params: FileChooserParams? = null) {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = resolveAcceptType(params)
        }
        fileChooserLauncher.launch(Intent.createChooser(intent, "Seleccionar archivo"))
    }

    // -- JS dialogs --

    override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
        // Each dialog resolves its JsResult on every exit path, including back or outside-tap
        // cancellation, because page script stays blocked until the result is answered.
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(message)
        builder.setPositiveButton("Aceptar") { _, _ -> result.confirm() }
        // An alert has only one outcome, so cancelling it also confirms.
        builder.setOnCancelListener { result.confirm() }
        builder.create().show()
        return true
    }

    override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(message)
        builder.setPositiveButton("Aceptar") { _, _ -> result.confirm() }
        builder.setNegativeButton("Cancelar") { _, _ -> result.cancel() }
        builder.setOnCancelListener { result.cancel() }
        builder.create().show()
        return true
    }

    override fun onJsPrompt(
        view: WebView, url: String, message: String,
        defaultValue: String?, result: JsPromptResult
    ): Boolean {
        val input = EditText(activity).apply {
            setText(defaultValue)
            setPadding(48, 24, 48, 24)
        }
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(message)
        builder.setView(input)
        // The text is read when the button is pressed, so the user's edits are returned rather
        // than the default value.
        builder.setPositiveButton("Aceptar") { _, _ -> result.confirm(input.text.toString()) }
        builder.setNegativeButton("Cancelar") { _, _ -> result.cancel() }
        builder.setOnCancelListener { result.cancel() }
        builder.create().show()
        return true
    }

    // -- Geolocation --

    override fun onGeolocationPermissionsShowPrompt(
        origin: String, callback: GeolocationPermissions.Callback
    ) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Allows the origin without retaining the decision, so WebView asks again on later
            // requests.
            callback.invoke(origin, true, false)
        } else {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ),
                1002
            )
            // This request is denied at once, whatever the user later answers to the permission
            // dialog; the page has to ask again after a grant.
            callback.invoke(origin, false, false)
        }
    }

    // -- Console --

    override fun onConsoleMessage(msg: ConsoleMessage): Boolean {
        // Only error-level messages are recorded, yet true is returned for every level, so all of
        // them count as handled.
        if (msg.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            val message = msg.message()
            val source = msg.sourceId()
            val line = msg.lineNumber()
            val location = if (source.isNotBlank()) {
                val shortName = source.substringAfterLast("/")
                " ($shortName:$line)"
            } else ""
            FirebaseCrashlytics.getInstance().log("[FM-J01] JS$location: $message")
            // EventLog.error runs on a new thread for each message, while the Crashlytics log call
            // stays on the calling thread.
            Thread({
                EventLog.error("FM-J01", "JS$location: $message")
            }).start()
        }
        return true
    }

    // -- Progress --

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        progressBar.apply {
            progress = newProgress
            // The bar is hidden once loading reaches 100 and shown again for any lower value.
            visibility = if (newProgress < 100) View.VISIBLE else View.GONE
        }
    }

    // -- Private --

    private fun createImageFile(): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // createTempFile adds a random part, so two photos taken in the same second still get
        // distinct names; a null directory from getExternalFilesDir makes it use the system temp
        // directory.
        return File.createTempFile("IMG_${timeStamp}_", ".jpg", storageDir)
    }
}
