/*
 * Shared helpers for the Robolectric tests. They start the stub servers, drive the main looper,
 * save a login and open the TV board with its page reported loaded. They also send POS messages
 * over TCP and read back what the board handed its page. sendToTv retries, so it can be called
 * while the board's data service is still binding its port.
 */
package cn.valririo.www

import android.content.Intent
import android.os.Looper
import cn.valririo.www.showScreen.ValririoApp
import cn.valririo.www.tvBrand.TvBrandActivity
import cn.valririo.www.util.GsonUtil
import cn.valririo.www.util.PasswordUtil
import cn.valririo.www.vo.TvOperate
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.net.Socket
import java.security.Permission

const val BOARD_URL = "https://board.example/tv/landscape?account=demo"
val stubLog = File("target/stub-test.log")

/** Starts stubs/servers.py once for the test JVM, its output in target/stub-test.log. */
fun startStubs() {
    // An open port 8090 means the stubs are already running, from an earlier call in this JVM or
    // from outside it, so none is started twice.
    if (portOpen(8090)) {
        return
    }
    // Output and errors both go to the log file, which the failure message below reads back.
    val process = ProcessBuilder("python3", "stubs/servers.py").redirectErrorStream(true).redirectOutput(stubLog).start()
    Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
    val end = System.currentTimeMillis() + 30000
    // Waits for both ports; it fails as soon as the process exits, or after 30 s.
    while (!(portOpen(8090) && portOpen(443))) {
        check(process.isAlive && System.currentTimeMillis() < end) { "stubs did not start: " + stubLog.readText() }
        Thread.sleep(100)
    }
}

private fun portOpen(port: Int) = try {
    Socket("localhost", port).close()
    true
} catch (e: Exception) {
    false
}

/** Runs the main looper until done() holds, for at most 15 s of real time. */
fun idleUntil(done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 15000
    while (System.currentTimeMillis() < end) {
        // idle runs only the tasks already due; the sleep lets real-time work, such as network
        // answers and posts from the socket thread, arrive between rounds.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) {
            return true
        }
        Thread.sleep(50)
    }
    return false
}

/**
 * Matches lines written by Logger.info, whose logcat tag is "Logger".
 */
fun logged(text: String) = ShadowLog.getLogsForTag("Logger").any { it.msg.contains(text) }

fun saveLogin(password: String = "123456") {
    val app = ValririoApp.getInstance()
    app.saveToSp("account", "demo")
    app.saveToSp("password", PasswordUtil.getBase64(password))
    // Points the saved server at the local stub on port 8090.
    app.saveToSp("pcc_domain_url", "http://localhost:8090")
}

/** The TV board as the app opens it after login, with its page reported loaded. */
fun openBoard(): TvBrandActivity {
    saveLogin()
    val intent = Intent(ValririoApp.getInstance(), TvBrandActivity::class.java).putExtra("URL", BOARD_URL)
    val board = Robolectric.buildActivity(TvBrandActivity::class.java, intent).setup().get()
    // Robolectric's WebView loads no page, so the page-finished callback is called by hand.
    shadowOf(board.webview).webViewClient.onPageFinished(board.webview, BOARD_URL)
    return board
}

fun lastScript(board: TvBrandActivity): String? = shadowOf(board.webview).lastEvaluatedJavascript

/** The TvOperate in the page's last setTvData call. */
fun pageData(board: TvBrandActivity): TvOperate {
    val script = lastScript(board)!!
    // The script carries the data as one quoted JSON string; wrapping it as {"v":...} lets
    // JSONObject unquote it before Gson reads the TvOperate.
    val quoted = script.removePrefix("javascript:setTvData(").removeSuffix(")")
    return GsonUtil.getInstance().fromJson(JSONObject("{\"v\":$quoted}").getString("v"), TvOperate::class.java)
}

/** Sends one POS message to the TV's data port, as stubs/pos_sender.py does. */
fun sendToTv(text: String) {
    val end = System.currentTimeMillis() + 5000
    while (true) {
        try {
            Socket("localhost", 8899).use {
                // Kotlin's toByteArray defaults to UTF-8, matching the service; shutdownOutput
                // ends the stream, so the service's readBytes returns.
                it.getOutputStream().write(text.toByteArray())
                it.shutdownOutput()
            }
            return
        } catch (e: java.io.IOException) {
            if (System.currentTimeMillis() > end) throw e
            Thread.sleep(50)
        }
    }
}

/** Runs block with System.exit turned into a SecurityException. */
fun <T> withExitTrapped(block: () -> T): T {
    System.setSecurityManager(object : SecurityManager() {
        // Every other permission check passes, so only exits are stopped.
        override fun checkPermission(perm: Permission) {}
        override fun checkExit(status: Int) = throw SecurityException("exit $status")
    })
    try {
        return block()
    } finally {
        // Cleared even when block throws, so later code runs without the trap.
        System.setSecurityManager(null)
    }
}

