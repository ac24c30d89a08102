/*
 * Severity values declared as DEBUG, INFO, WARN, ERROR, so ordinals rise in that order.
 */
package cn.valririo.www.tvBrand.log

enum class LogLevel {
    DEBUG,
    INFO,
    WARN,
    ERROR
}
