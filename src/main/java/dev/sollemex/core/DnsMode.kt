package dev.sollemex.core

/** How host names are resolved. */
sealed interface DnsMode {
    /** Standard system resolution. */
    data object System : DnsMode

    /** DNS-over-HTTPS through the endpoint at [dohUrl]. */
    data class DoH(val dohUrl: String) : DnsMode

    /** Pre-resolved [hosts] map (`hostname -> [ip, …]`). */
    data class StaticHosts(val hosts: Map<String, List<String>>) : DnsMode

    companion object {
        /** 设置页测速用的公共 DoH 节点。 */
        val DEFAULT_DOH_ENDPOINTS: List<String> = listOf(
            "https://doh.pub/dns-query",
            "https://dns.alidns.com/dns-query",
            "https://cloudflare-dns.com/dns-query",
            "https://dns.google/dns-query",
        )
    }
}
