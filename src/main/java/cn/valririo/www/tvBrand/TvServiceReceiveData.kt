package cn.valririo.www.tvBrand

import android.app.Activity
import android.os.Handler
import cn.valririo.www.tvBrand.log.Logger
import cn.valririo.www.util.GsonUtil
import cn.valririo.www.vo.TvOperate
import com.google.gson.JsonParseException
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/**
 * The TV's data service: a TCP server on [DATA_PORT]. A POS connects, sends one TvOperate as UTF-8
 * JSON and closes its output; the operate, with the sender's address as clientIp, goes to the
 * handler as message 1000.
 */
class TvServiceReceiveData private constructor() {

    /**
     * Volatile because getInstance writes it and the service thread reads it.
     */
    @Volatile
    private var handler: Handler? = null

    @Volatile
    private var serverSocket: ServerSocket? = null

    fun startDataService() {
        // A second start while a server exists is ignored, so the port is bound only once.
        if (serverSocket != null) {
            return
        }
        val server = ServerSocket()
        // Stored before the thread starts, so an immediate stop still closes this socket.
        serverSocket = server
        thread(name = "tv-data-service", isDaemon = true) {
            try {
                // Set before bind, where it takes effect. It lets a restarted service bind the
                // port while old connections linger.
                server.reuseAddress = true
                server.bind(InetSocketAddress(DATA_PORT))
                Logger.info("数据服务已启动，端口 $DATA_PORT")
                // A close from stopDataService makes accept throw, which ends this loop.
                while (!server.isClosed) {
                    try {
                        // One connection is handled at a time. The next POS waits until this
                        // message is read and its socket closed.
                        server.accept().use { receive(it) }
                    } catch (e: IOException) {
                        // Errors after a close are the normal end of the loop and are not logged.
                        if (!server.isClosed) {
                            Logger.info("数据接收出错：${e.message}")
                        }
                    }
                }
            } catch (e: IOException) {
                Logger.info("数据服务无法启动：${e.message}")
                // The field is cleared only if no stop or new start has replaced it, so a later
                // start can retry.
                server.close()
                if (serverSocket === server) {
                    serverSocket = null
                }
            }
        }
    }

    fun stopDataService() {
        // Does nothing when no server is running.
        serverSocket?.close()
        serverSocket = null
    }

    private fun receive(socket: Socket) {
        // Reads until the sender closes its output; that end marks one whole message.
        val json = socket.getInputStream().readBytes().toString(Charsets.UTF_8)
        val tvOperate = try {
            // Empty input gives null and malformed input throws; both are logged and dropped
            // below.
            GsonUtil.getInstance().fromJson(json, TvOperate::class.java)
        } catch (e: JsonParseException) {
            null
        }
        if (tvOperate == null) {
            Logger.info("收到无法解析的数据，已丢弃：$json")
            return
        }
        // The socket's address replaces any clientIp sent in the JSON.
        tvOperate.clientIp = socket.inetAddress.hostAddress
        handler?.obtainMessage(1000, tvOperate)?.sendToTarget()
    }

    companion object {
        // 接收 POS 数据的端口
        const val DATA_PORT = 8899

        private var instance: TvServiceReceiveData? = null

        /**
         * One service for the process; each board screen that asks for it takes its messages.
         */
        @Synchronized
        fun getInstance(activity: Activity, handler: Handler): TvServiceReceiveData {
            // Each call replaces the handler, so only the latest caller's handler receives
            // operates.
            val service = instance ?: TvServiceReceiveData().also { instance = it }
            service.handler = handler
            return service
        }
    }
}
