/*
 * Shows a full-screen ZXing camera scanner and hands a confirmed scan back to the caller. The
 * camera runs only between onResume, which also sets this activity as result handler, and onPause.
 * Each decoded result waits behind a dialog. Done returns the text as the "scannerValue" extra
 * with RESULT_OK. Scan again, or cancelling the dialog, resumes the preview.
 */
package za.co.garnero.onecart.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.google.zxing.Result
import me.dm7.barcodescanner.zxing.ZXingScannerView

class BarcodeScanningActivity : BaseActivity(), ZXingScannerView.ResultHandler {
    private lateinit var mScannerView: ZXingScannerView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mScannerView = ZXingScannerView(this)
        setContentView(mScannerView)
        setShowBackMessage(false)
    }

    override fun onResume() {
        super.onResume()
        mScannerView.setResultHandler(this)
        mScannerView.startCamera()
    }

    override fun onPause() {
        super.onPause()
        mScannerView.stopCamera()
    }

    override fun handleResult(rawResult: Result?) {
        val alert = AlertDialog.Builder(this)
        alert.setTitle("Scan Card Data")
        alert.setMessage(rawResult?.text)
        alert.setCancelable(true)
        alert.setOnCancelListener { mScannerView.resumeCameraPreview(this) }
        alert.setPositiveButton("Done") { dialog, which ->
            setIntent(Intent())
            // A null result or null text throws here because of !!.
            intent.putExtra("scannerValue", rawResult?.text!!)
            setResult(RESULT_OK, intent)
            finish()
        }
        alert.setNegativeButton("Scan again") { dialog, which ->
            mScannerView.resumeCameraPreview(this)
        }
        val alertDialog = alert.create()
        alertDialog.show()
    }

}
