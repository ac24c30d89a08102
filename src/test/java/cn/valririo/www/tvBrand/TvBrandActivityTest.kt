/*
 * Checks the board activity's screen behaviour: URL loading and the loading overlay, reloading on
 * orientation change, and the back-key operate panel. It also covers forwarding remote keys as
 * page scripts and logging out when the saved password disappears. Most tests open the board
 * through openBoard and read the WebView's last loaded URL or script from its Robolectric shadow.
 */
package cn.valririo.www.tvBrand

import android.content.res.Configuration
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.WebSettings
import android.widget.TextView
import cn.valririo.www.BOARD_URL
import cn.valririo.www.lastScript
import cn.valririo.www.openBoard
import cn.valririo.www.showScreen.R
import cn.valririo.www.showScreen.ShowScreenActivityPie
import cn.valririo.www.showScreen.ValririoApp
import cn.valririo.www.showScreen.WelcomeActivity
import cn.valririo.www.util.SystemUtil
import cn.valririo.www.withExitTrapped
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TvBrandActivityTest {

    @Test
    fun boardLoadsItsUrlAndHidesLoadingWhenThePageIsIn() {
        val board = openBoard()
        assertEquals(BOARD_URL, shadowOf(board.webview).lastLoadedUrl)
        assertEquals(View.GONE, board.findViewById<View>(R.id.loading_rl).visibility)
        // The WebView must refuse mixed HTTP content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, board.webview.settings.mixedContentMode)
    }

    @Test
    fun orientationChangeReloadsOnlyWithoutPassedUrl() {
        // ShowScreenActivityPie starts without a passed URL, so it loads the portrait or landscape
        // string resource and reloads it when orientation changes.
        val controller = Robolectric.buildActivity(ShowScreenActivityPie::class.java).setup()
        val webview = controller.get().webview
        val portrait = controller.get().getString(R.string.portrait_url)
        assertEquals(portrait, shadowOf(webview).lastLoadedUrl)
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange(Configuration(RuntimeEnvironment.getApplication().resources.configuration))
        assertEquals(controller.get().getString(R.string.landscape_url), shadowOf(webview).lastLoadedUrl)

        // The board had its URL passed in, so switching to portrait keeps that URL instead of
        // loading a resource one.
        val board = openBoard()
        RuntimeEnvironment.setQualifiers("+port")
        board.onConfigurationChanged(Configuration(board.resources.configuration))
        assertEquals(BOARD_URL, shadowOf(board.webview).lastLoadedUrl)
    }

    @Test
    fun backTogglesOperatePanelWithDeviceDetails() {
        val board = openBoard()
        val panel = board.findViewById<View>(R.id.operate_rl)
        board.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(View.VISIBLE, panel.visibility)
        // Each label joins a fixed prefix with a value taken from the app, the device or the saved
        // login.
        fun text(id: Int) = board.findViewById<TextView>(id).text.toString()
        assertEquals("版本：V 1.0.0", text(R.id.version_name_tv))
        assertEquals("IP 地址：" + SystemUtil.getLocalIP(), text(R.id.ip_address_tv))
        assertEquals("登录账号：demo", text(R.id.login_account_tv))
        assertEquals("设备号：" + SystemUtil.getLocalDeviceUid(), text(R.id.device_id_tv))
        board.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(View.GONE, panel.visibility)
    }

    @Test
    fun remoteKeysReachThePageOnlyWithPanelHidden() {
        val board = openBoard()
        // Drains pending main-looper work first so the scripts checked next come from the keys.
        shadowOf(Looper.getMainLooper()).idle()
        board.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        assertEquals("javascript:moveDownKey()", lastScript(board))
        board.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        assertEquals("javascript:refreshScreen()", lastScript(board))
        board.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        // With the panel open after back, the up key reaches no script, so the last one is still
        // refreshScreen.
        board.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        assertEquals("javascript:refreshScreen()", lastScript(board))
    }

    @Test
    fun missingPasswordLogsOutAndClearsCallState() {
        val board = openBoard()
        val app = ValririoApp.getInstance()
        app.saveToSp("tv_call_list", "[{\"numberName\":\"A1\"}]")
        app.saveToSp("tv_last_tv_operate", "{\"operateType\":1}")
        // Clearing the password while the board runs makes it log out at its next check within 100
        // ms. That logout ends in a SecurityException raised inside withExitTrapped.
        app.saveToSp("password", null)
        withExitTrapped {
            assertThrows(SecurityException::class.java) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            }
        }
        assertNull(app.readSp("account"))
        // Call state is reset to empty strings rather than removed, while the account key is
        // removed.
        assertEquals("", app.readSp("tv_call_list"))
        assertEquals("", app.readSp("tv_last_tv_operate"))
        assertEquals(WelcomeActivity::class.java.name, shadowOf(board).nextStartedActivity.component!!.className)
    }
}
