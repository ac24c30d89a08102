/*
 * Login screen that reads the account, password and server address, signs a request with the
 * password and posts it to the server's /tv/login. On a successful answer it saves the account,
 * the Base64 password, the server and the returned domain. It then opens the TV board or the show
 * screen and finishes. A failed answer shows the server's message with its code, and a network or
 * parse error shows a fixed message.
 */
package cn.valririo.www.showScreen

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import cn.valririo.www.http.ApiHelper
import cn.valririo.www.util.AppUtils
import cn.valririo.www.util.Md5
import cn.valririo.www.util.PasswordUtil
import cn.valririo.www.util.SystemUtil
import com.alibaba.fastjson.JSON
import org.json.JSONObject

class LoginActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        findViewById<Button>(R.id.login_btn).setOnClickListener { login() }
    }

    private fun login() {
        val account = findViewById<EditText>(R.id.account_et).text.toString().trim()
        val password = findViewById<EditText>(R.id.password_et).text.toString()
        // Trailing slashes are cut, so a server typed as host:8090/ becomes host:8090 and the
        // request path gets a single slash.
        val server = findViewById<EditText>(R.id.server_et).text.toString().trim().trimEnd('/')
        if (account.isEmpty() || password.isEmpty()) {
            showToast("账号和密码不能为空")
            return
        }
        // Set before the request so the post below uses the typed server; it stays changed even
        // when the login then fails.
        ApiHelper.setPCC_URL(server)
        val params = HashMap<String, Any>()
        params["account"] = account
        // The password never goes in the body; it enters only the sign.
        params["clientDeviceNO"] = SystemUtil.getLocalDeviceUid()
        // Signed as the heartbeat is: MD5 of the JSON body followed by the password.
        val sign = Md5.encryptToMd5String(JSON.toJSONString(params), password)
        showLoading("登录中...")
        ApiHelper.post(ApiHelper.PCC_URL + "/tv/login", params, sign)
            .setSuccessListener { data ->
                dismissLoading()
                if (!data.isSuccess) {
                    showToast(data.allErrorMessage)
                    return@setSuccessListener
                }
                // domain is null when data is not a JSON object, and optString gives an empty
                // string when the key is missing.
                val domain = (data.data as? JSONObject)?.optString("domain")
                val app = ValririoApp.getInstance()
                app.saveToSp("account", account)
                app.saveToSp("password", PasswordUtil.getBase64(password))
                app.saveToSp("pcc_domain_url", server)
                app.saveToSp("domain", domain)
                // Opens what WelcomeActivity opens for a saved account, by the same package-name rule.
                if (AppUtils.getPackageName(this).contains("tVBrand", ignoreCase = true)) {
                    go2TvBrandActivity(this, domain)
                } else {
                    // The account replaces each ### in the landscape_url string resource to form
                    // the page address.
                    go2ShowScreen(this, getString(R.string.landscape_url).replace("###", account))
                }
                // Finishing removes the login screen, so going back from the opened screen does
                // not return to it.
                finish()
            }
            .setErrorListener {
                dismissLoading()
                showToast("网络出错")
            }
    }
}
