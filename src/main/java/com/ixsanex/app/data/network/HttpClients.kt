package com.ixsanex.app.data.network

import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient

/**
 * The OkHttp client the drive APIs share. [setIgnoreSsl] switches it to one that accepts any
 * certificate (the "ignore SSL" setting).
 *
 * System property [HOST_OVERRIDE] (e.g. `http://127.0.0.1:8080`): every request goes to that base
 * URL instead, path and query kept, with the host it was meant for in header `X-Original-Host`.
 */
object HttpClients {
    const val HOST_OVERRIDE = "ixsanex.hostOverride"

    @Volatile private var ignoreSsl = false

    private val hostOverride = Interceptor { chain ->
        val request = chain.request()
        val base = System.getProperty(HOST_OVERRIDE)?.takeIf { it.isNotBlank() }?.toHttpUrl()
        if (base == null || (request.url.host == base.host && request.url.port == base.port)) {
            chain.proceed(request)
        } else {
            chain.proceed(
                request.newBuilder()
                    .url(request.url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build())
                    .header("X-Original-Host", request.url.host)
                    .build()
            )
        }
    }

    private val secure: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(hostOverride)
            .build()
    }

    private val insecure: OkHttpClient by lazy {
        val trustAll = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = Unit
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) = Unit
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        val ssl = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustAll), SecureRandom()) }
        secure.newBuilder()
            .sslSocketFactory(ssl.socketFactory, trustAll)
            .hostnameVerifier { _, _ -> true }
            .build()
    }

    val client: OkHttpClient get() = if (ignoreSsl) insecure else secure

    fun setIgnoreSsl(ignore: Boolean) {
        ignoreSsl = ignore
    }
}
