package cn.valririo.www

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import cn.valririo.www.showScreen.LoginActivity
import cn.valririo.www.showScreen.R
import cn.valririo.www.showScreen.WelcomeActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration

/**
 * The app's start on this machine, with Robolectric as its host (not part of the plain test run):
 * mvn test -Dtest=AppRun -Drun.seconds=120 [-Daccount=.. -Dpassword=.. -Dserver=..]
 * It launches WelcomeActivity, starts each activity the app asks for, runs the main looper in step
 * with real time, prints the app's log and what it hands the page, and saves a PNG of each screen
 * under target/screens. It types the login only when the login screen shows and the three are given.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN-w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {
    /**
     * Made once per test instance, so every screenshot can write into it.
     */
    private val screens = File("target/screens").apply { mkdirs() }
    private var shots = 0

    @Test
    fun run() {
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        // Run length comes from -Drun.seconds in seconds, defaulting to 120; for example, 60 puts
        // the end at now plus 60000 ms.
        val end = System.currentTimeMillis() + System.getProperty("run.seconds", "120").toLong() * 1000
        var controller: ActivityController<out Activity> = Robolectric.buildActivity(WelcomeActivity::class.java).setup()
        var shownAt = System.currentTimeMillis()
        var shot = false
        var lastScript: String? = null
        var last = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            // The looper is idled for exactly the real time that has passed, so delayed posts and
            // timers fire when they would on a device.
            Thread.sleep(50)
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            // Robolectric records started activities without showing them, so each one is built
            // here.
            val next = shadowOf(app).nextStartedActivity
            if (next != null) {
                // The old screen is paused and stopped, as on leaving it. It is destroyed only if
                // it called finish.
                controller.pause().stop()
                if (controller.get().isFinishing) {
                    controller.destroy()
                }
                @Suppress("UNCHECKED_CAST")
                val target = Class.forName(next.component!!.className) as Class<out Activity>
                controller = Robolectric.buildActivity(target, next).setup()
                println("AppRun: showing ${target.simpleName} ${next.extras ?: ""}")
                // Stands in for the page load that a device's WebView reports when the page is in.
                controller.get().findViewById<WebView>(R.id.webview)?.let {
                    shadowOf(it).webViewClient.onPageFinished(it, it.url)
                }
                shownAt = now
                shot = false
            }
            val activity = controller.get()
            // One second after a screen appears it is shot once, giving its layout time to draw.
            // The login form is typed only after that shot.
            if (!shot && now - shownAt > 1000) {
                screenshot(activity)
                shot = true
                if (activity is LoginActivity) {
                    typeLogin(activity)
                }
            }
            // Only a changed script is printed, cut to 160 characters, so repeated identical calls
            // stay quiet.
            val script = activity.findViewById<WebView>(R.id.webview)?.let { shadowOf(it).lastEvaluatedJavascript }
            if (script != null && script != lastScript) {
                println("AppRun: page got ${script.trim().take(160)}")
                lastScript = script
            }
        }
        // A last shot of whichever screen is showing when time runs out.
        screenshot(controller.get())
    }

    private fun typeLogin(activity: Activity) {
        val values = listOf("account", "password", "server").map { System.getProperty(it) }
        // All three properties are needed. If any is missing, the form stays as it is shown.
        if (values.any { it.isNullOrEmpty() }) {
            return
        }
        listOf(R.id.account_et, R.id.password_et, R.id.server_et).forEachIndexed { i, id ->
            activity.findViewById<EditText>(id).setText(values[i])
        }
        // The filled form is shot before the click.
        screenshot(activity)
        activity.findViewById<View>(R.id.login_btn).performClick()
    }

    private fun screenshot(activity: Activity) {
        val view = activity.window.decorView
        // The decor view takes its size from setup. createBitmap throws if width or height is 0.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Numbered in the order taken; for example, a third shot taken on the login screen is
        // 03-LoginActivity.png.
        val file = File(screens, "%02d-%s.png".format(++shots, activity.javaClass.simpleName))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("AppRun: screenshot $file")
    }
}
