package cn.valririo.www.showScreen

import android.app.Activity
import android.content.Context
import android.content.Intent
import cn.valririo.www.tvBrand.TvBrandActivity
import cn.valririo.www.tvBrand.log.Logger

fun showDisplayInfo(activity: Activity) {
    val metrics = activity.resources.displayMetrics
    Logger.info("屏幕信息：${metrics.widthPixels}x${metrics.heightPixels}，density=${metrics.density}，densityDpi=${metrics.densityDpi}")
}

fun go2ShowScreen(context: Context, url: String? = null) {
    startWithUrl(context, ShowScreenActivityPie::class.java, url)
}

fun go2TvBrandActivity(context: Context, url: String?) {
    startWithUrl(context, TvBrandActivity::class.java, url)
}

/**
 * Opens the show screen with no URL, so it picks the landscape or portrait page itself.
 */
fun go2KdsBoard(context: Context) {
    go2ShowScreen(context)
}

/**
 * A non-empty url goes in the extra "URL", which ShowScreenActivityPie.updateUrl reads; without it
 * the screen picks the landscape or portrait page.
 */
private fun startWithUrl(context: Context, target: Class<out Activity>, url: String?) {
    val intent = Intent(context, target)
    // An empty url is left out like null, so the target falls back to its own page.
    if (!url.isNullOrEmpty()) {
        intent.putExtra("URL", url)
    }
    context.startActivity(intent)
}
