/*
 * Singleton ValueCallback<String> that accepts a string value and does nothing.
 */
package cn.valririo.www.tvBrand

import android.webkit.ValueCallback

object SetTvDataCallback : ValueCallback<String> {
    override fun onReceiveValue(value: String) {}
}
