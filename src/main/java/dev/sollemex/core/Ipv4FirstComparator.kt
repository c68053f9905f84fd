package dev.sollemex.core

import java.net.Inet4Address
import java.net.InetAddress
import java.util.Comparator

/**
 * Orders addresses IPv4-first; the relative order of addresses of the same
 * family is left to the sort.
 */
class Ipv4FirstComparator : Comparator<InetAddress> {
    /**
     * Swapped arguments make IPv4 (true) sort first; same family compares equal.
     */
    override fun compare(a: InetAddress, b: InetAddress) =
        compareValues(b is Inet4Address, a is Inet4Address)
}
