/*
 * Drives the login screen through Robolectric against local stubs, checking what a login attempt
 * stores in shared preferences and which screen it opens. Each test goes through login(), which
 * fills the three fields and clicks the button. After the click, a test either polls with
 * idleUntil for the asynchronous result or checks the synchronous validation at once.
 */
package cn.valririo.www.showScreen

import android.widget.EditText
import cn.valririo.www.BOARD_URL
import cn.valririo.www.idleUntil
import cn.valririo.www.startStubs
import cn.valririo.www.tvBrand.TvBrandActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val app get() = ValririoApp.getInstance()

    /**
     * Calls startStubs before building the activity so the click has a server to reach. The server
     * field ends in a slash, which a successful login strips before saving.
     */
    private fun login(account: String, password: String): LoginActivity {
        startStubs()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.account_et).setText(account)
        login.findViewById<EditText>(R.id.password_et).setText(password)
        login.findViewById<EditText>(R.id.server_et).setText("http://localhost:8090/")
        login.findViewById<android.widget.Button>(R.id.login_btn).performClick()
        return login
    }

    @Test
    fun successSavesLoginAndOpensBoard() {
        val login = login("demo", "123456")
        val started = shadowOf(RuntimeEnvironment.getApplication())
        var intent: android.content.Intent? = null
        // Polls because the login request completes after the click returns, and keeps the started
        // intent for the checks below.
        assertTrue(idleUntil { started.nextStartedActivity?.also { intent = it } != null })
        assertEquals(TvBrandActivity::class.java.name, intent!!.component!!.className)
        assertEquals(BOARD_URL, intent!!.getStringExtra("URL"))
        assertEquals("demo", app.readSp("account"))
        // The password is stored encoded, not as typed.
        assertEquals("MTIzNDU2", app.readSp("password"))
        assertEquals("http://localhost:8090", app.readSp("pcc_domain_url"))
        assertEquals(BOARD_URL, app.readSp("domain"))
        assertTrue(login.isFinishing)
    }

    @Test
    fun emptyPasswordSavesNothing() {
        val login = login("demo", "")
        // Validation fails before any request, so the toast is already there without polling, and
        // nothing is saved or started.
        assertEquals("账号和密码不能为空", ShadowToast.getTextOfLatestToast())
        assertNull(app.readSp("account"))
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        assertTrue(!login.isFinishing)
    }

    @Test
    fun refusedLoginShowsServerMessage() {
        val login = login("demo", "wrong")
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() != null })
        assertEquals("签名错误(1002)", ShadowToast.getTextOfLatestToast())
        assertNull(app.readSp("account"))
        assertTrue(!login.isFinishing)
    }
}
