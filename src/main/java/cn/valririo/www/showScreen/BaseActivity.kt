/*
 * Base screen that tracks whether it is in front and gives its subclasses one blocking loading
 * dialog and short toasts.
 */
package cn.valririo.www.showScreen

import android.app.Activity
import android.app.ProgressDialog
import android.widget.Toast

open class BaseActivity : Activity() {

    /**
     * True between onResume and onPause, while the screen is in front.
     */
    var isActive = false
        private set

    private var loadingDialog: ProgressDialog? = null

    override fun onResume() {
        super.onResume()
        isActive = true
    }

    override fun onPause() {
        isActive = false
        super.onPause()
    }

    fun showLoading(msg: String?) {
        // Closing the old dialog first keeps at most one on screen, and none is left without a
        // reference.
        dismissLoading()
        // Indeterminate and not cancelable, so only dismissLoading closes it.
        loadingDialog = ProgressDialog.show(this, null, msg, true, false)
    }

    fun dismissLoading() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    fun showToast(msg: String?) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}
