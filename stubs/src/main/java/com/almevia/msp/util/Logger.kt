// Stand-in for the host SDK (a plain stand-in of the program that loads this plug-in, not its code):
// its logger.
package com.almevia.msp.util

import android.util.Log

object Logger {
    private const val TAG = "MSP"

    fun info(message: String) {
        Log.i(TAG, message)
    }

    fun debug(message: String) {
        Log.d(TAG, message)
    }

    fun verbose(message: String) {
        Log.v(TAG, message)
    }
}
