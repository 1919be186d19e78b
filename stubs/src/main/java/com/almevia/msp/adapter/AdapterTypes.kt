// Stand-in for the host SDK (a plain stand-in of the program that loads this plug-in, not its code):
// the types it hands an adapter at initialization, and the query-info and bid-token interfaces it
// asks adapters to implement.
package com.almevia.msp.adapter

import com.almevia.msp.api.AdRequest

enum class AdNetwork {
    Google,
}

enum class AdapterInitStatus(val message: String) {
    SUCCESS("Adapter initialized."),
}

fun interface AdapterInitListener {
    fun onComplete(adNetwork: AdNetwork, status: AdapterInitStatus, message: String)
}

/** @param mesHostUrl the host of the event tracker; empty for none. */
class InitializationParameters(val mesHostUrl: String = "")

fun interface GoogleQueryInfoListener {
    fun onComplete(query: String)
}

interface GoogleQueryInfoFetcher {
    fun fetch(completeListener: GoogleQueryInfoListener, adRequest: AdRequest)
}

interface BidTokenProvider {
    fun fetch(adRequest: AdRequest, onComplete: (String) -> Unit)
}
