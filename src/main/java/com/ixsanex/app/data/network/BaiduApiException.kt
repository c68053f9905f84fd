/*
 * Exception that carries only a message string, with no cause or code attached.
 */
package com.ixsanex.app.data.network

class BaiduApiException(message: String) : Exception(message)
