/*
 * Exercises the board's call announcement. A refresh with operate type 1241 builds a spoken text
 * from the called number, sends it off for speech and plays the result in the page. Log lines and
 * toasts are the observable output. The Chinese locale qualifier makes the expected texts match.
 */
package cn.valririo.www.tvBrand

import cn.valririo.www.idleUntil
import cn.valririo.www.lastScript
import cn.valririo.www.logged
import cn.valririo.www.openBoard
import cn.valririo.www.startStubs
import cn.valririo.www.vo.TvMarkVo
import cn.valririo.www.vo.TvOperate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN")
class CallSpeechTest {

    private fun call(number: String?, callMsg: String? = null): TvBrandActivity {
        startStubs()
        val board = openBoard()
        board.refreshH5(TvOperate().apply {
            operateType = 1241
            callTvMarkVo = TvMarkVo().apply { numberName = number }
            this.callMsg = callMsg
        }, true, 666)
        return board
    }

    @Test
    fun calledNumberIsSpokenAndPlayed() {
        val board = call("1234")
        // Each digit is spelled out with spaces, and the number is said twice before the fixed
        // suffix.
        assertTrue(logged("呼叫文本： 1 2 3 4 , 1 2 3 4 ,请到柜台取餐"))
        assertTrue(idleUntil { lastScript(board)?.contains("new Audio('data:audio/mpeg;base64,' + \"\\/\\/") == true })
        assertTrue(logged("MediaPlayer 播放异常 source=fd"))
    }

    @Test
    fun emptyNumberSendsNothing() {
        call(null)
        assertTrue(logged("呼叫牌号为空，跳过语音播放"))
        assertFalse(logged("呼叫文本"))
    }

    @Test
    fun serviceErrorShowsItsMessage() {
        // "请取餐" repeated 400 times is 1200 characters, long enough for the service to refuse with
        // the message expected below.
        call("12", "请取餐".repeat(400))
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() != null })
        assertEquals("文本为空或过长(400)", ShadowToast.getTextOfLatestToast())
    }
}
