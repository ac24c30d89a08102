/*
 * Singleton ValueCallback<String> whose empty body ignores every received string.
 */
package cn.valririo.www.tvBrand

import android.webkit.ValueCallback

object RefreshKeyCallback : ValueCallback<String> {
    override fun onReceiveValue(value: String) {}
}
