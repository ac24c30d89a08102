/*
 * Checks the welcome screen's timed routing: nothing starts before two seconds. After that the
 * screen finishes and opens login, or the board with the saved domain when an account is saved.
 */
package cn.valririo.www.showScreen

import android.content.Intent
import android.os.Looper
import cn.valririo.www.BOARD_URL
import cn.valririo.www.tvBrand.TvBrandActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest {

    /**
     * Advances the main looper 1900 ms and asserts nothing has started yet. A further 100 ms
     * crosses the 2000 ms mark, by which time both the start and the finish must have happened.
     */
    private fun routeAfterTwoSeconds(): Intent {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertNull(app.nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(true, welcome.isFinishing)
        return app.nextStartedActivity
    }

    @Test
    fun withoutAccountOpensLogin() {
        assertEquals(LoginActivity::class.java.name, routeAfterTwoSeconds().component!!.className)
    }

    @Test
    fun withAccountOpensBoardWithSavedDomain() {
        // Saved before the activity is built, so the route finds both an account and a domain.
        ValririoApp.getInstance().saveToSp("account", "demo")
        ValririoApp.getInstance().saveToSp("domain", BOARD_URL)
        val intent = routeAfterTwoSeconds()
        assertEquals(TvBrandActivity::class.java.name, intent.component!!.className)
        assertEquals(BOARD_URL, intent.getStringExtra("URL"))
    }
}
