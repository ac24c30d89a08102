package cn.valririo.www.tvBrand.log

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Logger {
    private const val TAG = "Logger"

    /**
     * Writes one timestamped line to logcat and to the day's log file, as LogConfig allows.
     */
    @Synchronized
    fun info(msg: String) {
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Date())
        // Each line reads "<time to the millisecond> INFO <msg>".
        val line = "$time ${LogLevel.INFO.name} $msg"
        if (LogConfig.isLogToConsole) {
            Log.i(TAG, line)
        }
        if (LogConfig.isLogToFile) {
            LogFileWriter.write(line)
        }
    }
}
