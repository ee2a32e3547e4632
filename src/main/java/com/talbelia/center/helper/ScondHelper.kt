/*
 * Posts a block to the main thread's looper after delay ms, one second unless another delay is
 * given.
 */
package com.talbelia.center.helper

import android.os.Handler
import android.os.Looper

object ScondHelper {
    fun postDelay(delay: Long = 1000L, block: () -> Unit) {
        Handler(Looper.getMainLooper()).postDelayed(block, delay)
    }
}
