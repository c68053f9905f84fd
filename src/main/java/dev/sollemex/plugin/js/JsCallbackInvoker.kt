package dev.sollemex.plugin.js

/**
 * Delivers results to callbacks registered on the JS side, identified by [jsCallbackId].
 * [release] drops a callback that is no longer needed.
 */
interface JsCallbackInvoker {
    /**
     * Returns the callback's reply as a string; ABI failures surface as JsAbi.AbiException.
     */
    @Throws(JsAbi.AbiException::class)
    fun dispatch(jsCallbackId: Long, payloadJson: String): String
    fun release(jsCallbackId: Long)
}
