/*
 * Shows a splash layout, then two seconds after each resume routes onward based on the app's
 * package name. Package names containing tVKdsBoard go straight to the board screen. Those
 * containing priceScreenGen or tVBrand need a saved account, opening login when it is missing. Any
 * other package name opens the default show screen. The tVBrand variant first checks the Android
 * version and, below M, shows a warning with an exit button instead of continuing.
 */
package cn.valririo.www.showScreen

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import cn.valririo.www.debug.D
import cn.valririo.www.util.AppUtils
import com.tencent.bugly.crashreport.CrashReport
import kotlin.system.exitProcess

class WelcomeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
    }

    override fun onResume() {
        super.onResume()

        // Posting from onResume means the two-second delay restarts whenever the activity returns
        // to the foreground.
        findViewById<ImageView>(R.id.bg_iv).postDelayed({
            val packageName = AppUtils.getPackageName(this)

            // Matching is a case-insensitive substring test, and branch order decides ties: a name
            // containing both tVKdsBoard and tVBrand takes this first branch.
            if (packageName.toLowerCase().contains("tVKdsBoard".toLowerCase())) {
                go2KdsBoard(this)
                finish()
            } else if (packageName.toLowerCase().contains("priceScreenGen".toLowerCase()) || packageName.toLowerCase().contains("tVBrand".toLowerCase())) {
                if (packageName.toLowerCase().contains("tVBrand".toLowerCase())) {
                    if (!checkRunningAndroidVersion()) {
                        // Returning here skips finish(), so the activity stays up and the version
                        // warning remains on screen.
                        return@postDelayed
                    }
                }

                val account = ValririoApp.getInstance().readSp("account")
                // isEmpty treats both null and "" as no account.
                if (TextUtils.isEmpty(account)) {
                    var intent = Intent(this, LoginActivity::class.java)
                    startActivity(intent)
                } else {
                    CrashReport.setUserId(account)
                    if (packageName.toLowerCase().contains("tVBrand".toLowerCase())) {
                        go2TvBrandActivity(this, ValririoApp.getInstance().readSp("domain"))
                    } else {
                        // The landscape URL template carries the account in place of "###"
                        var urlStr = getString(R.string.landscape_url).replace("###", account!!)
                        go2ShowScreen(this, urlStr)
                    }
                }
                finish()
            } else {
                go2ShowScreen(this)
                finish()
            }

        }, 2000)
    }

    private fun checkRunningAndroidVersion(): Boolean {
        val androidVersionName = Build.VERSION.RELEASE
        D.out("androidVersionName:$androidVersionName")
        // API level 23 or higher passes without touching the UI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return true
        }

        val androidVersionWarnLl = findViewById<LinearLayout>(R.id.android_version_warn_ll)
        androidVersionWarnLl.visibility = View.VISIBLE

        val warnMsgTv = findViewById<TextView>(R.id.warn_msg_tv)
        warnMsgTv.text = getString(R.string.version_limit_warn, androidVersionName)

        // Posted so the listener and focus are set after the newly visible panel is laid out.
        findViewById<LinearLayout>(R.id.android_version_warn_ll).post {
            val exitAppTv = findViewById<TextView>(R.id.exit_app_tv)
            exitAppTv.setOnClickListener {
                finish()
                // Ends the whole process, not just this screen.
                exitProcess(0)
            }
            exitAppTv.requestFocus()
        }
        return false
    }
}
