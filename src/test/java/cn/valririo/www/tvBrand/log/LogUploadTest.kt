/*
 * Covers the log writer and the upload started from the board's operate panel. Logger writes dated
 * text files under LogConfig's directory. Uploading sends the zip archives found there and deletes
 * only the ones the server accepts.
 */
package cn.valririo.www.tvBrand.log

import android.widget.TextView
import cn.valririo.www.idleUntil
import cn.valririo.www.openBoard
import cn.valririo.www.saveLogin
import cn.valririo.www.showScreen.R
import cn.valririo.www.startStubs
import cn.valririo.www.util.DateUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LogUploadTest {
    private val logDir get() = File(LogConfig.saveFile, LogConfig.logDir)

    private fun archives() = logDir.listFiles { f -> f.name.endsWith(".zip") }!!.toList()

    private fun upload(password: String): String {
        startStubs()
        // Deletes leftover archives so the counts start from the archives this run makes. The
        // password saved next decides whether the server accepts the upload.
        logDir.listFiles { f -> f.name.endsWith(".zip") }?.forEach { it.delete() }
        val board = openBoard()
        saveLogin(password)
        board.findViewById<TextView>(R.id.upload_log_tv).performClick()
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast()?.startsWith("日志上报完成") == true })
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun infoWritesTheDaysLogFile() {
        Logger.info("日志测试行")
        val lines = File(logDir, "log_${DateUtils.getCurrentDate()}.txt").readLines()
        assertTrue(lines.last().endsWith(" INFO 日志测试行"))
    }

    @Test
    fun acceptedUploadDeletesItsArchives() {
        assertEquals("日志上报完成，成功2个", upload("123456"))
        assertEquals(listOf<File>(), archives())
        // Uploaded archives land in the stub's directory under names ending in -log.zip.
        assertTrue(File("target/stub-uploads").list()!!.any { it.endsWith("-log.zip") })
    }

    @Test
    fun refusedUploadKeepsItsArchives() {
        assertEquals("日志上报完成，成功0个，失败2个", upload("wrong"))
        // Both refused archives stay on disk.
        assertEquals(2, archives().size)
    }
}
