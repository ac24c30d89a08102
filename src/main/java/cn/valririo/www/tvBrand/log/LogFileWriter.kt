/*
 * Appends lines to a per-day log file. On every write, the file is looked up again and LogConfig
 * is read fresh, and old files are pruned first. A line is silently dropped if there is no storage
 * directory, if today's file is already too large, or if the file cannot be created.
 */
package cn.valririo.www.tvBrand.log

import android.util.Log
import cn.valririo.www.debug.D
import cn.valririo.www.util.DateUtils
import java.io.File
import java.io.IOException

object LogFileWriter {
    fun write(content: String) {
        val logFile = getLogFile() ?: return
        logFile.appendText(content + "\n")
    }

    private fun getLogFile(): File? {
        if (LogConfig.saveFile == null) {
            D.out("externalFilesDir is null, cannot write logs")
            return null
        }

        val logDir = File(LogConfig.saveFile, LogConfig.logDir)
        if (!logDir.exists()) {
            logDir.mkdirs()
        }

        // 删除旧日志
        deleteOldLogs(logDir)

        // 日志文件名：log_当前日期.txt
        val dateString = DateUtils.getCurrentDate()
        val logFileName = "log_$dateString.txt"
        val logFile = File(logDir, logFileName)

        // 文件大小检查
        if (logFile.length() > LogConfig.maxFileSize) {
            // After today's file passes maxFileSize (100 MiB by default), the rest of that day's
            // lines are dropped, not rotated.
            return null
        }

        if (!logFile.exists()) {
            try {
                logFile.createNewFile()
            } catch (e: IOException) {
                Log.e("LogWriter", "无法创建日志文件：${logFile.absolutePath}", e)
                return null
            }
        }

        return logFile
    }

    /**
     * 删除指定天数之前的旧日志文件
     *
     * @param logDir 日志目录
     */
    private fun deleteOldLogs(logDir: File) {
        val now = System.currentTimeMillis()
        // The Long literal keeps the product from overflowing Int; for example, 10 days gives a
        // cutoff 864,000,000 ms before now.
        val cutoffTime = now - (LogConfig.logRetentionDays * 24 * 60 * 60 * 1000L)

        val files = logDir.listFiles()
        if (files != null) {
            for (file in files) {
                // Any file in the directory counts, including today's log if it has gone
                // unmodified that long.
                if (file.lastModified() < cutoffTime) {
                    file.delete()
                }
            }
        }
    }
}
