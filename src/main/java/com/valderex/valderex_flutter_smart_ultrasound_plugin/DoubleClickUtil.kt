/*
 * Throttles repeated events: isClickAllowed is true only if 1000 ms have passed since the previous
 * call, and every call restarts that window.
 */
package com.valderex.valderex_flutter_smart_ultrasound_plugin

object DoubleClickUtil {
    private var lastClickTime: Long = 0
    private const val MIN_CLICK_DELAY_TIME = 1000
    fun isClickAllowed(): Boolean {
        var flag = false
        val curClickTime = System.currentTimeMillis()
        if (curClickTime - lastClickTime >= MIN_CLICK_DELAY_TIME) {
            flag = true
        }
        // Updated even when the call is refused, so calls at 0, 500 and 1200 ms refuse the last
        // two (500 ms, then 700 ms apart).
        lastClickTime = curClickTime
        return flag
    }
}
