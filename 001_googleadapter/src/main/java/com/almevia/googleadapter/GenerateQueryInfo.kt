package com.almevia.googleadapter

import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdFormat
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.query.QueryInfo
import com.google.android.gms.ads.query.QueryInfoGenerationCallback
import com.almevia.msp.util.Logger
import org.prebid.mobile.rendering.sdk.ManagersResolver

/**
 * Generate Google query info.
 *
 * @param adFormat The ad format.
 * @param builder The holder for ad request.
 * @param start Time in milliseconds when the fetch started, used for logging.
 * @param onComplete Receives the query string on the main thread; an empty string on failure.
 */
internal fun generateQueryInfo(
    adFormat: AdFormat,
    builder: AdManagerAdRequest.Builder,
    start: Long,
    onComplete: (String) -> Unit,
) {
    // Application context avoids holding a shorter-lived context.
    val context = ManagersResolver.getInstance().context.applicationContext
    val request = builder.build()

    QueryInfo.generate(
        context,
        adFormat,
        request,
        object : QueryInfoGenerationCallback() {
            override fun onSuccess(queryInfo: QueryInfo) {
                // Elapsed time counts from the caller's start, so it includes work before this
                // call; start 1000 and end 1250 logs 250ms.
                Logger.verbose("Time spent to generate Google query info: ${System.currentTimeMillis() - start}ms")

                // The callback thread is not assured to be main, so the query is posted to the
                // main looper, keeping onComplete on the main thread.
                Handler(Looper.getMainLooper()).post {
                    onComplete(queryInfo.query)
                }
            }

            override fun onFailure(error: String) {
                Logger.verbose("Time spent to generate Google query info(Failure): ${System.currentTimeMillis() - start}ms")
                Handler(Looper.getMainLooper()).post { onComplete("") }
            }
        }
    )
}
