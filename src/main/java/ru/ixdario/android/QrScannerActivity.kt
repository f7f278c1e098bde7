/*
 * Builds a QR scanning screen in code and reports its outcome to the caller through the activity
 * result. onCreate stacks a title, a camera preview that takes all leftover height and a
 * two-button footer, then passes the preview to a CaptureManager and starts continuous decoding. A
 * decoded text ends the activity with RESULT_OK and the text under EXTRA_VALUE. The enter-code
 * button ends it with RESULT_ENTER_CODE, and cancel finishes with the default canceled result.
 * Lifecycle and permission callbacks are forwarded to the CaptureManager.
 */
package ru.ixdario.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.CaptureManager
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import com.journeyapps.barcodescanner.camera.CameraSettings
import android.content.pm.PackageManager

class QrScannerActivity : Activity() {

    companion object {
        /**
         * Set as the result code when the user chooses manual entry, so the caller can tell it
         * apart from a scan (RESULT_OK) and a cancel.
         */
        const val RESULT_ENTER_CODE = 2
        const val EXTRA_VALUE = "barcode_value"
    }

    /**
     * Assigned only in onCreate; the forwarding callbacks use safe calls, so they do nothing while
     * this is still null.
     */
    private var capture: CaptureManager? = null
    private lateinit var barcodeView: DecoratedBarcodeView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Draw behind the system bars; padding is applied from the insets below.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }

        val title = TextView(this).apply {
            text = "Наведите камеру на QR-код"
            textSize = 20f
            setPadding(24, 16, 24, 8)
        }
        root.addView(title)

        barcodeView = DecoratedBarcodeView(this).apply {
            // Continuous focus, exposure and metering for scanning QR codes.
            cameraSettings.isAutoFocusEnabled = true
            cameraSettings.isContinuousFocusEnabled = true
            cameraSettings.focusMode = CameraSettings.FocusMode.CONTINUOUS
            cameraSettings.isExposureEnabled = true
            cameraSettings.isAutoTorchEnabled = true
            cameraSettings.isMeteringEnabled = true
            cameraSettings.isBarcodeSceneModeEnabled = true

            barcodeView.decoderFactory = DefaultDecoderFactory(listOf(BarcodeFormat.QR_CODE))
            statusView.visibility = View.GONE
        }
        // Height 0 with weight 1 makes the preview fill whatever height the title and footer
        // leave.
        root.addView(
            barcodeView,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f,
            ),
        )

        val footer = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(24, 8, 24, 16)
        }
        val enterCode = Button(this).apply {
            text = "Ввести код"
            setOnClickListener { finishWithAction(RESULT_ENTER_CODE) }
        }
        val close = Button(this).apply {
            text = "Отмена"
            setOnClickListener { finish() }
        }
        // Zero width with equal weights splits the footer width evenly between the two buttons.
        footer.addView(enterCode, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        footer.addView(close, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        root.addView(footer)

        // Replaces only the top and bottom padding with the system bar insets, keeping left and
        // right. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
            val statusBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(view.paddingLeft, statusBars.top, view.paddingRight, statusBars.bottom)
            insets
        }

        setContentView(root)

        capture = CaptureManager(this, barcodeView).apply {
            // Reads scanner options from the launching intent and restores any saved state before
            // decoding starts.
            initializeFromIntent(intent, savedInstanceState)
        }

        barcodeView.decodeContinuous(
            object : BarcodeCallback {
                override fun barcodeResult(result: BarcodeResult) {
                    // A result without text is ignored, so the scanner keeps running until a text
                    // arrives.
                    val text = result.text ?: return
                    setResult(RESULT_OK, Intent().putExtra(EXTRA_VALUE, text))
                    finish()
                }

                override fun possibleResultPoints(resultPoints: MutableList<ResultPoint>) {
                    // no-op
                }
            },
        )
    }

    /**
     * Sets only a result code with no data intent, so the caller gets no EXTRA_VALUE for this
     * outcome.
     */
    private fun finishWithAction(code: Int) {
        setResult(code)
        finish()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        capture?.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The toast appears only for the scanner's camera request when the first result is a
        // denial. An empty grantResults array shows nothing.
        if (requestCode == CaptureManager.getCameraPermissionReqCode()) {
        if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Нет доступа к камере — введите код вручную", Toast.LENGTH_LONG).show()
        }
        }
    }

    override fun onResume() {
        super.onResume()
        capture?.onResume()
    }

    override fun onPause() {
        super.onPause()
        capture?.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        capture?.onDestroy()
    }
}
