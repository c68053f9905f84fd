package dev.sollemex.core

/** How host names are resolved. */
sealed interface DnsMode {
    /** Standard system resolution. */
    data object System : DnsMode

    /** DNS-over-HTTPS through the endpoint at [dohUrl]. */
    data class DoH(val dohUrl: String) : DnsMode

    /** Pre-resolved [hosts] map (`hostname -> [ip, …]`). */
    data class StaticHosts(val hosts: Map<String, List<String>>) : DnsMode
}
