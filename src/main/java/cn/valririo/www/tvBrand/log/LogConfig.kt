/*
 * Holds the mutable settings that LogFileWriter reads on every write. Changes apply to the next
 * line written.
 */
package cn.valririo.www.tvBrand.log

import cn.valririo.www.showScreen.ValririoApp
import java.io.File

object LogConfig {
    // 是否输出到日志文件
    var isLogToFile: Boolean = true

    // 是否输出到控制台
    var isLogToConsole: Boolean = true

    // 日志文件目录名称
    var logDir: String = "logs"

    // 单个日志文件最大值 (字节)
    var maxFileSize: Int = 100 * 1024 * 1024

    // 日志保留天数
    var logRetentionDays: Int = 10

    /**
     * Set once when the object first loads. It may be null, which stops all file logging.
     */
    var saveFile = ValririoApp.instance.getExternalFilesDir(null)
}
