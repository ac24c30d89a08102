/*
 * Tests how MainHandler turns incoming operations into the page data shown on the board while
 * keeping its own call list in step. Message 1000 carries a TvOperate, 1001 sends a heartbeat and
 * 1002 sweeps numbers. The socket tests go through sendToTv instead and wait for the setTvData
 * script. Results are read back through pageData and getTvCallList.
 */
package cn.valririo.www.tvBrand

import android.os.Message
import cn.valririo.www.idleUntil
import cn.valririo.www.lastScript
import cn.valririo.www.openBoard
import cn.valririo.www.pageData
import cn.valririo.www.sendToTv
import cn.valririo.www.startStubs
import cn.valririo.www.stubLog
import cn.valririo.www.util.GsonUtil
import cn.valririo.www.util.SystemUtil
import cn.valririo.www.vo.TvMarkVo
import cn.valririo.www.vo.TvOperate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainHandlerTest {

    /**
     * Builds a number whose date and optional call time are timestamps relative to now, formatted
     * with one pattern in the default locale. A single stay value is used for both the waiting and
     * the preparing stay time.
     */
    private fun mark(name: String, dateMinutesAgo: Long = 1, callMinutesAgo: Long? = null, stay: Int = 0) = TvMarkVo().apply {
        numberName = name
        dateTime = minutesAgo(dateMinutesAgo)
        callTime = callMinutesAgo?.let { minutesAgo(it) }
        waitGetTvMarkNoStayTime = stay
        prepareTvMarkNoStayTime = stay
    }

    private fun minutesAgo(minutes: Long) =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(System.currentTimeMillis() - minutes * 60000))

    private fun operate(type: Int, wait: List<TvMarkVo>? = null, prepare: List<TvMarkVo>? = null, call: TvMarkVo? = null) = TvOperate().apply {
        operateType = type
        // Wraps the lists in ArrayList copies and mirrors the called number into numberName, so
        // both are set together.
        waitTvMarkVoList = wait?.let { ArrayList(it) }
        prepareTvMarkVoList = prepare?.let { ArrayList(it) }
        callTvMarkVo = call
        numberName = call?.numberName
    }

    private fun names(list: List<TvMarkVo>?) = list!!.map { it.numberName }

    private fun receive(handler: MainHandler, tvOperate: TvOperate) =
        handler.handleMessage(Message.obtain(handler, 1000, tvOperate))

    @Test
    fun operateSentOverTheSocketReachesThePage() {
        val board = openBoard()
        sendToTv(GsonUtil.getInstance().toJson(operate(1, wait = listOf(mark("A1")))))
        assertTrue(idleUntil { lastScript(board)?.startsWith("javascript:setTvData(") == true })
        val shown = pageData(board)
        assertEquals(listOf("A1"), names(shown.waitTvMarkVoList))
        // The socket sender is on the loopback address, and the page data records that as the
        // client IP.
        assertEquals("127.0.0.1", shown.clientIp)
    }

    @Test
    fun badJsonIsDroppedAndTheServiceKeepsServing() {
        val board = openBoard()
        // Malformed JSON comes first, and the valid operation after it must still reach the page.
        // This shows the bad message was skipped without stopping the service.
        sendToTv("{not json")
        sendToTv(GsonUtil.getInstance().toJson(operate(1, prepare = listOf(mark("B2")))))
        assertTrue(idleUntil { lastScript(board)?.startsWith("javascript:setTvData(") == true })
        assertEquals(listOf("B2"), names(pageData(board).prepareTvMarkVoList))
    }

    @Test
    fun calledNumberMovesFromPrepareToWaitAndIsKeptOnce() {
        val board = openBoard()
        val handler = MainHandler(board)
        receive(handler, operate(1, wait = listOf(mark("A1")), prepare = listOf(mark("B2"), mark("C3"))))
        receive(handler, operate(1242, call = mark("C3")))
        // The same call is sent twice to check that C3 is kept once. It leaves prepare, is
        // appended after A1 in the wait list and appears a single time in the call list.
        receive(handler, operate(1242, call = mark("C3")))
        val shown = pageData(board)
        assertEquals("C3", shown.numberName)
        assertEquals("C3", shown.callTvMarkVo.numberName)
        assertEquals(listOf("A1", "C3"), names(shown.waitTvMarkVoList))
        assertEquals(listOf("B2"), names(shown.prepareTvMarkVoList))
        assertEquals(listOf("C3"), names(handler.getTvCallList()))
    }

    @Test
    fun clearTypesEmptyTheirLists() {
        val board = openBoard()
        val handler = MainHandler(board)
        // Expected wait and prepare names per clear type: 2325 empties prepare, 2326 empties wait
        // and 2327 empties both. Only 2325 leaves the call list as it was.
        val expected = mapOf(2325 to (listOf("A1") to listOf<String>()), 2326 to (listOf<String>() to listOf("B2")), 2327 to (listOf<String>() to listOf<String>()))
        for ((type, lists) in expected) {
            handler.saveTvCallList(arrayListOf(mark("A1")))
            receive(handler, operate(type, wait = listOf(mark("A1")), prepare = listOf(mark("B2"))))
            val shown = pageData(board)
            assertEquals("type $type", lists, names(shown.waitTvMarkVoList) to names(shown.prepareTvMarkVoList))
            assertEquals("type $type", if (type == 2325) listOf("A1") else listOf(), names(handler.getTvCallList()))
        }
    }

    @Test
    fun sweepDropsNumbersPastTheirStayTime() {
        val board = openBoard()
        val handler = MainHandler(board)
        val calledLate = mark("W1", dateMinutesAgo = 200, callMinutesAgo = 10)
        val waitedLong = mark("W2", dateMinutesAgo = 130)
        val called = mark("W3", dateMinutesAgo = 40, callMinutesAgo = 30, stay = 20)
        // W1, called 10 minutes ago, is expected to stay. W2, waiting 130 minutes uncalled, and
        // W3, called 30 minutes ago with a 20-minute stay, drop. P1, 5 minutes old with a 3-minute
        // stay, drops while P2 stays. Removing W3 also clears the called number.
        handler.saveLastTvOperate(operate(1, listOf(calledLate, waitedLong, called), listOf(mark("P1", 5, stay = 3), mark("P2")), called))
        // In the call list, W3 is dated 121 minutes ago and drops, while W4 at 1 minute stays.
        handler.saveTvCallList(arrayListOf(mark("W3", dateMinutesAgo = 121), mark("W4")))
        handler.handleMessage(Message.obtain(handler, 1002))
        val shown = pageData(board)
        assertEquals(listOf("W1"), names(shown.waitTvMarkVoList))
        assertEquals(listOf("P2"), names(shown.prepareTvMarkVoList))
        assertNull(shown.callTvMarkVo)
        assertEquals(listOf("W4"), names(handler.getTvCallList()))
    }

    @Test
    fun heartbeatReachesTheStoreServerSigned() {
        startStubs()
        val handler = MainHandler(openBoard())
        // Counts the log lines already present so that only a request made by this heartbeat can
        // match.
        val before = if (stubLog.exists()) stubLog.readLines().size else 0
        handler.handleMessage(Message.obtain(handler, 1001))
        val fields = listOf("\"account\":\"demo\"", "\"clientDeviceNO\":\"${SystemUtil.getLocalDeviceUid()}\"")
        assertTrue(idleUntil {
            stubLog.readLines().drop(before).any { line ->
                line.startsWith("POST /tv/heartUpload {") && fields.all { it in line } && line.endsWith("\"code\": 0, \"msg\": \"ok\"}")
            }
        })
    }
}
