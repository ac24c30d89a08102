/*
 * Runnable that scrolls the activity's log ScrollView to its bottom when run.
 */
package cn.valririo.www.tvBrand

import android.widget.ScrollView
import cn.valririo.www.showScreen.R

internal class ScrollLogRunnable(private val activity: TvBrandActivity): Runnable {
    override fun run() {
        // The view is looked up on each run, not cached.
        activity.findViewById<ScrollView>(R.id.log_sv).fullScroll(ScrollView.FOCUS_DOWN)
    }
}
