package dev.sollemex.core

import okhttp3.OkHttpClient

/**
 * [HttpClientFactory] 的薄门面 —— 只转发 [HttpClientFactory.build] / [HttpClientFactory.probeDohLatency],
 * 不引入任何额外逻辑。
 */
object TurboHttpClients {

    /** 同 [HttpClientFactory.build] */
    fun create(config: TurboConfig): OkHttpClient = HttpClientFactory.build(config)

    /**
     * 同 [HttpClientFactory.probeDohLatency] —— 返回 (endpoint, ms) 列表。
     */
    fun probeDohLatency(
        endpoints: List<String> = DnsMode.DEFAULT_DOH_ENDPOINTS,
        hostname: String = "www.baidu.com",
        timeoutMs: Long = 4000,
    ): List<Pair<String, Long?>> = HttpClientFactory.probeDohLatency(endpoints, hostname, timeoutMs)
}
