/*
 * Singleton ValueCallback<String> that receives a string result and discards it.
 */
package cn.valririo.www.tvBrand

import android.webkit.ValueCallback

object MoveKeyCallback : ValueCallback<String> {
    override fun onReceiveValue(value: String) {}
}
