/*
 * Serializable value of three strings and an integer, with serialVersionUID pinned to a fixed
 * constant.
 */
package cn.valririo.www.vo

import java.io.Serializable

data class ClientVersion(
    val c: String,
    val a: String,
    val v: String,
    val cc: Int
) : Serializable {
    companion object {
        private const val serialVersionUID = -991166L
    }
}
