/*
 * Shows a TV call board in the inherited web view, pushes incoming call data into the page, and
 * announces called numbers with synthesized speech. onCreate creates MainHandler, hands it to
 * TvServiceReceiveData, and starts that service. refreshH5 takes a TvOperate, clears lists
 * according to its operate type, sends it to the page as JSON, stores it through the handler, and
 * can start a call announcement. The announcement posts text to a speech endpoint and decodes the
 * returned base64 audio into a temp mp3. The mp3 is played through MediaPlayer by file descriptor,
 * then by path, and finally through an HTML Audio element in the page. mediaPlayer and
 * tempVoiceFile are shared across these playback steps, so a new call can stop the previous one.
 */
package cn.valririo.www.tvBrand

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.view.KeyEvent
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import cn.valririo.www.debug.D
import cn.valririo.www.http.ApiHelper
import cn.valririo.www.showScreen.BuildConfig
import cn.valririo.www.showScreen.ValririoApp
import cn.valririo.www.showScreen.R
import cn.valririo.www.showScreen.ShowScreenActivityPie
import cn.valririo.www.showScreen.WelcomeActivity
import cn.valririo.www.showScreen.showDisplayInfo
import cn.valririo.www.tvBrand.log.Logger
import cn.valririo.www.tvBrand.log.ManagerLog
import cn.valririo.www.util.AndroidUtil
import cn.valririo.www.util.GsonUtil
import cn.valririo.www.util.SystemUtil
import cn.valririo.www.vo.TvOperate
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Locale
import kotlin.system.exitProcess

/**
 * The Back key toggles an operate panel that offers logout, exit and log upload. While that panel
 * is hidden, arrow and Enter keys are forwarded to page scripts.
 */
class TvBrandActivity : ShowScreenActivityPie() {

    /**
     * Makes sure the two delayed handler messages are scheduled only after the first page load
     * finishes, even if onPageFinished runs again on a reload. It is only read and set inside a
     * webview.post block.
     */
    private var isOnPageFinished = false

    private lateinit var mainHandler: MainHandler

    /**
     * Holds the player for the current announcement, or null when none is playing. Each playback
     * step replaces or clears it, so a newer call can stop an older one.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * The temp mp3 last written by playDecodedVoice. It is deleted when the next announcement
     * replaces the current player.
     */
    private var tempVoiceFile: File? = null
    private lateinit var serviceReceiveData: TvServiceReceiveData
    private var logs: MutableList<String> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showDisplayInfo(this@TvBrandActivity)
        // Sets the base URL for ApiHelper before the data service below starts.
        ApiHelper.setPCC_URL(ValririoApp.getInstance().readSp("pcc_domain_url").toString())

        // The handler must exist before TvServiceReceiveData.getInstance, because the handler is
        // passed into it.
        mainHandler = MainHandler(this)
        serviceReceiveData = TvServiceReceiveData.getInstance(this, mainHandler)
        serviceReceiveData.startDataService()

        // Logout clears the saved account and the handler's stored operate and call list, starts
        // WelcomeActivity, finishes, and then ends the process with exitProcess(0).
        findViewById<TextView>(R.id.logout_account_tv).setOnClickListener {
            ValririoApp.getInstance().saveToSp("account", null)
            mainHandler.clearLastTvOperate()
            mainHandler.clearTvCallList()
            startActivity(Intent(this, WelcomeActivity::class.java))
            finish()
            exitProcess(0)
        }
        findViewById<TextView>(R.id.exit_app_tv).setOnClickListener {
            finish()
            exitProcess(0)
        }
        // The button is disabled and a loading view is shown until the upload callback runs.
        // Because the callback's thread is not known here, the UI work goes through runOnUiThread,
        // and it is skipped if the activity is already finishing.
        findViewById<TextView>(R.id.upload_log_tv).setOnClickListener {
            showLoading("上报日志中...")
            val uploadLogView = findViewById<TextView>(R.id.upload_log_tv)
            uploadLogView.isEnabled = false
            ManagerLog.uploadAllLogs(
                ValririoApp.getInstance(),
                object : ManagerLog.UploadCallback {
                    override fun onCompleted(result: ManagerLog.UploadResult) {
                        runOnUiThread {
                            if (isFinishing) {
                                return@runOnUiThread
                            }
                            val button = findViewById<TextView>(R.id.upload_log_tv)
                            button.isEnabled = true
                            dismissLoading()
                            if (result.isAlreadyUploading) {
                                showToast("日志正在上报中")
                                return@runOnUiThread
                            }
                            when {
                                result.failedCount > 0 -> showToast(
                                    "日志上报完成，成功${result.successCount}个，失败${result.failedCount}个"
                                )
                                result.successCount == 0 -> showToast("暂无可上报日志")
                                result.remainingCount > 0 -> showToast(
                                    "日志上报完成，成功${result.successCount}个，剩余${result.remainingCount}个待上报"
                                )
                                else -> showToast("日志上报完成，成功${result.successCount}个")
                            }
                        }
                    }
                }
            )
        }
        // Runs once, 100 ms after creation. If no password is stored, it triggers the logout
        // click, which clears the account and ends the process.
        findViewById<TextView>(R.id.logout_account_tv).postDelayed(
            {
                if (TextUtils.isEmpty(ValririoApp.getInstance().readSp("password"))) {
                    findViewById<TextView>(R.id.logout_account_tv).performClick()
                }
                Logger.info("进入主页")
            },
            100
        )
    }

    /**
     * Only ACTION_DOWN events are handled here. Back is always consumed and toggles the panel.
     * While the panel is hidden, arrow and Enter keys are consumed even when isActive is false.
     * All other keys, key-up events, and arrow keys pressed while the panel is visible go to
     * super.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        D.out("keyEvent.getKeyCode():" + event.keyCode)
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    showOperateRl()
                    return true
                }
                else -> {
                    val operateRl = findViewById<RelativeLayout>(R.id.operate_rl)
                    if (operateRl.visibility == View.GONE) {
                        when (event.keyCode) {
                            KeyEvent.KEYCODE_DPAD_LEFT,
                            KeyEvent.KEYCODE_DPAD_RIGHT,
                            KeyEvent.KEYCODE_DPAD_UP,
                            KeyEvent.KEYCODE_DPAD_DOWN -> {
                                if (isActive) {
                                    // All four arrow keys call the same page function.
                                    webview.evaluateJavascript("javascript:moveDownKey()", MoveKeyCallback)
                                }
                                return true
                            }
                            KeyEvent.KEYCODE_ENTER,
                            KeyEvent.KEYCODE_DPAD_CENTER -> {
                                if (isActive) {
                                    webview.evaluateJavascript("javascript:refreshScreen()", RefreshKeyCallback)
                                }
                                return true
                            }
                        }
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Toggles the panel's visibility. Version, IP, account and device id are read again each time
     * the panel is shown.
     */
    private fun showOperateRl() {
        val operateRl = findViewById<RelativeLayout>(R.id.operate_rl)
        if (operateRl.visibility == View.GONE) {
            findViewById<RelativeLayout>(R.id.operate_rl).visibility = View.VISIBLE
            findViewById<TextView>(R.id.version_name_tv).text = getString(
                R.string.version_name,
                "V " + SystemUtil.getVerCode()
            )
            findViewById<TextView>(R.id.ip_address_tv).text = getString(
                R.string.ip_address,
                SystemUtil.getLocalIP()
            )
            findViewById<TextView>(R.id.login_account_tv).text = getString(
                R.string.login_account,
                ValririoApp.getInstance().readSp("account")
            )
            findViewById<TextView>(R.id.device_id_tv).text = getString(
                R.string.device_id,
                SystemUtil.getLocalDeviceUid()
            )
            // The focus request is posted so it runs after the panel has become visible, which
            // places initial focus on the exit entry.
            findViewById<RelativeLayout>(R.id.operate_rl).post {
                findViewById<TextView>(R.id.exit_app_tv).requestFocus()
            }
        } else {
            findViewById<RelativeLayout>(R.id.operate_rl).visibility = View.GONE
        }
    }

    /**
     * Stopping the data service and removing all handler messages before super.onDestroy keeps
     * delayed messages, such as those from onPageFinished, from running after destruction.
     */
    override fun onDestroy() {
        serviceReceiveData.stopDataService()
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Sends every log line from this activity to Logger.info.
     */
    override fun addLog(log: String) {
        Logger.info(log)
    }

    override fun onPageFinished() {
        super.onPageFinished()
        addLog("客户端_log: 网页加载完毕")
        // Posted to the web view's queue and skipped if the activity is finishing.
        // isOnPageFinished is set even when the messages were already scheduled, so later page
        // loads schedule nothing.
        webview.post {
            if (isFinishing) {
                return@post
            }
            if (!isOnPageFinished) {
                mainHandler.sendEmptyMessageDelayed(1001, 10000L)
                mainHandler.sendEmptyMessageDelayed(1002, 5000L)
            }
            isOnPageFinished = true
        }
    }

    /**
     * The from value only affects logging and saving. 666 logs the client IP and call number and
     * saves the operate to the handler's client list, and 667 logs an expiry refresh. The operate
     * type then decides which lists are emptied before the page sees the data: 2325 clears the
     * prepare list, 2326 clears the wait list and the handler call list, and 2327 clears all
     * three.
     */
    fun refreshH5(tvOperate: TvOperate, isCall: Boolean, from: Int) {
        if (from == 666) {
            addLog("客户端_log: 收到牌号数据，IP ${tvOperate.clientIp}，类型：${tvOperate.operateTypeDesc}，呼叫牌号：${tvOperate.numberName}")
            mainHandler.saveLastTvOperateListFromClient(tvOperate)
        }
        if (from == 667) {
            addLog("客户端_log: TV 牌号过期检测刷新")
        }
        if (tvOperate.operateType == 2325) {
            tvOperate.prepareTvMarkVoList?.clear()
        }
        if (tvOperate.operateType == 2326) {
            tvOperate.waitTvMarkVoList?.clear()
            mainHandler.clearTvCallList()
        }
        if (tvOperate.operateType == 2327) {
            tvOperate.prepareTvMarkVoList?.clear()
            tvOperate.waitTvMarkVoList?.clear()
            mainHandler.clearTvCallList()
        }
        // Serialization happens after the clearing above, so the page and saveLastTvOperate both
        // receive the trimmed lists.
        val tvDataJson = GsonUtil.getInstance().toJson(tvOperate, TvOperate::class.java)
        // JSONObject.quote turns the JSON into a JavaScript string literal, so setTvData receives
        // a string rather than an object. For example, {"a":1} is passed as "{\"a\":1}".
        webview.evaluateJavascript("javascript:setTvData(" + JSONObject.quote(tvDataJson) + ")", SetTvDataCallback)
        mainHandler.saveLastTvOperate(tvOperate)

        // The announcement starts after the page update and the save.
        if (isCall) {
            playSpeechByApi(tvOperate, null, null)
        }
    }

    /**
     * Only operate types 1241 and 1242 produce any sound. All other types return without action.
     * The tVBrandDingDong flavor plays a bundled chime and skips speech. The missing-number and
     * default-message fills below change the passed TvOperate in place.
     */
    private fun playSpeechByApi(
        tvOperate: TvOperate,
        preparedListener: MediaPlayer.OnPreparedListener?,
        completionListener: MediaPlayer.OnCompletionListener?
    ) {
        if (tvOperate.operateType == 1241 || tvOperate.operateType == 1242) {
            addAudioVolumeLog("叫号触发")
            if (BuildConfig.FLAVOR == "tVBrandDingDong") {
                AndroidUtil.playShortMedia(this, R.raw.dingdong, null)
                return
            }
            if (TextUtils.isEmpty(tvOperate.numberName)) {
                tvOperate.numberName = tvOperate.callTvMarkVo?.numberName
            }
            if (TextUtils.isEmpty(tvOperate.callMsg)) {
                tvOperate.callMsg = "请到柜台取餐"
            }
            val tvId = tvOperate.numberName ?: ""
            // If the number is empty after the fallback to callTvMarkVo, nothing is requested.
            if (TextUtils.isEmpty(tvId)) {
                addLog("呼叫牌号为空，跳过语音播放")
                return
            }
            val callMsg = tvOperate.callMsg ?: ""
            var uttxt = ""
            // The number is added twice. With an English locale, "12" gives "number12,number12,".
            // Otherwise a number of four or more characters is spread out, because replacing the
            // empty regex puts a space around every character: "1234" becomes " 1 2 3 4 ". This
            // gives " 1 2 3 4 , 1 2 3 4 ,".
            for (round in 0 until 2) {
                val locale = resources.configuration.locale
                val language = locale.language
                // Matches any language code that contains "en", not only an exact match.
                if (language.contains("en")) {
                    uttxt += "number$tvId,"
                } else {
                    // 四位及以上的牌号逐字分开念
                    val tvIdString = if (tvId.length >= 4) {
                        tvId.replace("".toRegex(), " ")
                    } else {
                        tvId
                    }
                    uttxt += "$tvIdString,"
                }
            }
            if (!TextUtils.isEmpty(uttxt)) {
                // Only the number part is uppercased, so "number12," becomes "NUMBER12,". The call
                // message is appended afterwards, unchanged.
                uttxt = uttxt.uppercase(Locale.getDefault())
            }
            uttxt += callMsg
            // Sends fixed per, spd, pit and sign values with each request. Only txt changes from
            // call to call.
            val params = HashMap<String, Any>()
            params["per"] = 0
            params["spd"] = 5
            params["pit"] = 5
            params["sign"] = "YOUR_TTS_SIGN"
            params["txt"] = uttxt
            addLog("呼叫文本：$uttxt")
            ApiHelper.post(CALL_SPEECH_URL, params, "")
                .setSuccessListener { data ->
                    if (data.isSuccess) {
                        // The audio is read as a base64 string from result.voice in the raw
                        // response JSON.
                        val voice = data.rawJson.getJSONObject("result").getString("voice")
                        if (!TextUtils.isEmpty(voice)) {
                            playDecodedVoice(voice, preparedListener, completionListener)
                        } else {
                            addLog("呼叫API返回content null")
                        }
                    } else {
                        showToast(data.allErrorMessage)
                        addLog("呼叫API返回错误信息：${data.allErrorMessage}")
                    }
                }
                .setErrorListener {
                    dismissLoading()
                    showToast("网络出错")
                    addLog("呼叫API无网络")
                }
        }
    }

    private fun playDecodedVoice(
        base64Voice: String,
        preparedListener: MediaPlayer.OnPreparedListener?,
        completionListener: MediaPlayer.OnCompletionListener?
    ) {
        try {
            // The previous player may be in any state, so stop and release are each wrapped on
            // their own. A failure in one must not block the other or the new playback. Its
            // completion listener will not run, so its temp file is deleted here.
            mediaPlayer?.let { oldMediaPlayer ->
                try {
                    oldMediaPlayer.stop()
                } catch (_: Exception) {
                }
                try {
                    oldMediaPlayer.release()
                } catch (_: Exception) {
                }
                tempVoiceFile?.delete()
            }
            // Cleared before the new player exists, so a failure during decoding or writing leaves
            // no reference to the released player.
            mediaPlayer = null

            // Base64.DEFAULT decoding throws on malformed input, and that error is logged by the
            // catch below.
            val bytes = Base64.decode(base64Voice, Base64.DEFAULT)
            // The file is created in cacheDir and recorded in tempVoiceFile at once, so the next
            // call can delete it even if playback never starts here.
            val tempMp3 = File.createTempFile("app_tts_", ".mp3", cacheDir)
            tempVoiceFile = tempMp3
            addLog("createTempFile .mp3")
            // Logs the first 12 bytes, or fewer if the data is shorter, as two-digit hex. The mask
            // with 0xFF prints a negative byte such as -1 as "FF".
            addLog("TTS 音频头=${bytes.take(12).joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }}")

            // use closes the stream even if write throws.
            FileOutputStream(tempMp3).use { outputStream ->
                outputStream.write(bytes)
                outputStream.flush()
            }
            addLog("TTS 文件写入成功 size=${tempMp3.length()} path=${tempMp3.absolutePath}")

            // An empty decoded payload is not played. The file stays in tempVoiceFile until the
            // next call deletes it.
            if (tempMp3.length() <= 0L) {
                addLog("TTS 文件大小为0，跳过播放")
                return
            }

            playTempVoiceByMediaPlayer(
                tempMp3,
                base64Voice,
                preparedListener,
                completionListener,
                useFileDescriptor = true
            )
        } catch (e: Exception) {
            addLog("播放异常：${e.message}")
            e.printStackTrace()
        }
    }

    // 先用 fd 播放，失败改用 path，再失败交给 WebView 播放
    private fun playTempVoiceByMediaPlayer(
        tempMp3: File,
        base64Voice: String,
        preparedListener: MediaPlayer.OnPreparedListener?,
        completionListener: MediaPlayer.OnCompletionListener?,
        useFileDescriptor: Boolean
    ) {
        val source = if (useFileDescriptor) "fd" else "path"
        try {
            // Stored right away so a later playDecodedVoice can stop this player while it is still
            // preparing.
            val currentMediaPlayer = MediaPlayer()
            mediaPlayer = currentMediaPlayer

            // The caller's listener runs before start(). A failure in start() is logged only, and
            // no fallback follows.
            currentMediaPlayer.setOnPreparedListener { player ->
                preparedListener?.onPrepared(player)
                try {
                    player.start()
                    addLog("MediaPlayer start() source=$source")
                } catch (e: Exception) {
                    addLog("start exception source=$source：${e.message}")
                }
            }

            // On normal completion, the temp file is deleted, the player is released, and
            // mediaPlayer is cleared without checking which player it holds.
            currentMediaPlayer.setOnCompletionListener { player ->
                completionListener?.onCompletion(player)
                addLog("MediaPlayer 完成播放 source=$source")
                try {
                    tempMp3.delete()
                } catch (_: Exception) {
                }
                addLog("临时文件已删除: ${tempMp3.absolutePath}")
                try {
                    player.release()
                } catch (_: Exception) {
                }
                mediaPlayer = null
            }

            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            currentMediaPlayer.setOnErrorListener { player, what, extra ->
                addLog("MediaPlayer Error source=$source what=$what extra=$extra path=${tempMp3.absolutePath} size=${tempMp3.length()}")
                try {
                    player.release()
                } catch (_: Exception) {
                }
                // Cleared only if it still points at this player, so a newer announcement's player
                // is not lost.
                if (mediaPlayer === player) {
                    mediaPlayer = null
                }
                // A file-descriptor failure retries once by path. The retry passes false, so there
                // are at most two MediaPlayer attempts.
                if (useFileDescriptor) {
                    addLog("MediaPlayer fd 播放失败，重试 path 播放")
                    playTempVoiceByMediaPlayer(
                        tempMp3,
                        base64Voice,
                        preparedListener,
                        completionListener,
                        useFileDescriptor = false
                    )
                } else {
                    try {
                        tempMp3.delete()
                    } catch (_: Exception) {
                    }
                    addLog("MediaPlayer path 播放失败，改用 WebView Audio 播放")
                    // The WebView fallback uses the original base64 string, so the temp file is
                    // deleted first.
                    playVoiceByWebView(base64Voice)
                }
                true
            }

            if (useFileDescriptor) {
                // The stream can be closed once setDataSource(fd) returns, because MediaPlayer
                // does not need the caller's descriptor to stay open after that call.
                FileInputStream(tempMp3).use { inputStream ->
                    currentMediaPlayer.setDataSource(inputStream.fd)
                }
            } else {
                currentMediaPlayer.setDataSource(tempMp3.absolutePath)
            }

            // prepareAsync returns at once. Playback starts in the prepared listener, and later
            // failures arrive through the error listener.
            currentMediaPlayer.prepareAsync()
            addLog("prepareAsync() 已调用 source=$source")
        } catch (e: Exception) {
            addLog("MediaPlayer 播放异常 source=$source：${e.message}")
            if (useFileDescriptor) {
                playTempVoiceByMediaPlayer(
                    tempMp3,
                    base64Voice,
                    preparedListener,
                    completionListener,
                    useFileDescriptor = false
                )
            } else {
                try {
                    tempMp3.delete()
                } catch (_: Exception) {
                }
                playVoiceByWebView(base64Voice)
            }
        }
    }

    /**
     * Builds a script that pauses and empties any earlier window.__appTtsAudio, plays the audio
     * from a data URL, and logs media events to the page console. It returns a status string,
     * which evaluateJavascript delivers to the callback as a JSON-encoded value. The script runs
     * on the web view's queue and is skipped while the activity is finishing.
     */
    private fun playVoiceByWebView(base64Voice: String) {
        try {
            addAudioVolumeLog("WebView播放前")
            val js = """
                (function() {
                    try {
                        if (window.__appTtsAudio) {
                            window.__appTtsAudio.pause();
                            window.__appTtsAudio.src = '';
                        }
                        var audio = new Audio('data:audio/mpeg;base64,' + ${JSONObject.quote(base64Voice)});
                        window.__appTtsAudio = audio;
                        audio.preload = 'auto';
                        audio.volume = 1;
                        function ttsLog(msg) {
                            console.log('valririo tts webview ' + msg);
                        }
                        function errorInfo(e) {
                            var info = e && e.name ? e.name : '';
                            if (e && e.message) {
                                info += ':' + e.message;
                            }
                            if (audio.error) {
                                info += ' mediaErrorCode=' + audio.error.code + ' mediaErrorMessage=' + (audio.error.message || '');
                            }
                            return info || String(e);
                        }
                        ['loadstart','loadedmetadata','canplay','playing','ended','pause','stalled','suspend','waiting','error'].forEach(function(eventName) {
                            audio.addEventListener(eventName, function(e) {
                                ttsLog('event=' + eventName + ' readyState=' + audio.readyState + ' networkState=' + audio.networkState + ' currentTime=' + audio.currentTime + ' duration=' + audio.duration + ' muted=' + audio.muted + ' volume=' + audio.volume + (eventName === 'error' ? ' ' + errorInfo(e) : ''));
                            });
                        });
                        audio.play().then(function() {
                            ttsLog('play resolved readyState=' + audio.readyState + ' networkState=' + audio.networkState + ' duration=' + audio.duration);
                        }).catch(function(e) {
                            ttsLog('play rejected ' + errorInfo(e));
                        });
                        return 'webview_audio_play_called readyState=' + audio.readyState + ' networkState=' + audio.networkState;
                    } catch (e) {
                        return 'webview_audio_exception:' + e.message;
                    }
                })();
            """.trimIndent()
            webview.post {
                if (isFinishing) {
                    addLog("WebView TTS 播放跳过：Activity 正在关闭")
                    return@post
                }
                webview.evaluateJavascript(js) { result ->
                    addLog("WebView TTS 播放回调：$result")
                }
            }
        } catch (e: Exception) {
            addLog("WebView TTS 播放异常：${e.message}")
        }
    }

    /**
     * Logs volume for the music, alarm and system streams, plus ringer mode, audio mode and
     * speakerphone state. Any exception is logged instead of being thrown.
     */
    private fun addAudioVolumeLog(scene: String) {
        try {
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            addLog(
                "音量信息[$scene] " +
                    "media=${getStreamVolumeInfo(audioManager, AudioManager.STREAM_MUSIC)} " +
                    "alarm=${getStreamVolumeInfo(audioManager, AudioManager.STREAM_ALARM)} " +
                    "system=${getStreamVolumeInfo(audioManager, AudioManager.STREAM_SYSTEM)} " +
                    "ringerMode=${audioManager.ringerMode} " +
                    "audioMode=${audioManager.mode} " +
                    "speakerOn=${audioManager.isSpeakerphoneOn}"
            )
        } catch (e: Exception) {
            addLog("音量信息[$scene] 获取异常：${e.message}")
        }
    }

    /**
     * Produces text such as "7/15 min=0 mute=false". The minimum is read only on API level P and
     * later, and is 0 before that. Mute state is read on API level M and later; before that, a
     * volume of 0 counts as muted.
     */
    private fun getStreamVolumeInfo(audioManager: AudioManager, stream: Int): String {
        val current = audioManager.getStreamVolume(stream)
        val max = audioManager.getStreamMaxVolume(stream)
        val min = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            audioManager.getStreamMinVolume(stream)
        } else {
            0
        }
        val muted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            audioManager.isStreamMute(stream)
        } else {
            current == 0
        }
        return "$current/$max min=$min mute=$muted"
    }

    /**
     * Sends a fixed text through the same speech request as playSpeechByApi and plays the result
     * with no listeners. It skips the operate-type check and the flavor check.
     */
    private fun testCall() {
        val params = HashMap<String, Any>()
        params["per"] = 0
        params["spd"] = 5
        params["pit"] = 5
        params["sign"] = "YOUR_TTS_SIGN"
        val uttxt = "1001请取餐"
        params["txt"] = uttxt
        addLog("呼叫文本：$uttxt")
        ApiHelper.post(CALL_SPEECH_URL, params, "")
            .setSuccessListener { data ->
                if (data.isSuccess) {
                    val voice = data.rawJson.getJSONObject("result").getString("voice")
                    if (!TextUtils.isEmpty(voice)) {
                        playDecodedVoice(voice, null, null)
                    } else {
                        addLog("呼叫API返回content null")
                    }
                } else {
                    showToast(data.allErrorMessage)
                    addLog("呼叫API返回错误信息：${data.allErrorMessage}")
                }
            }
            .setErrorListener {
                dismissLoading()
                showToast("网络出错")
                addLog("呼叫API无网络")
            }
    }

    companion object {

        // 叫号语音接口地址
        private const val CALL_SPEECH_URL = "https://tts.example/speechsynthesis/voice/getForKds"


    }


}
