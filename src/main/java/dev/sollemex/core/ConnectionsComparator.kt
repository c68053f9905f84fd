package dev.sollemex.core

/**
 * Compares two tier results by how many connections they used (least to most).
 */
public class ConnectionsComparator : Comparator<ConnectionTierResult> {
    /**
     * Ties return zero, so a stable sort keeps tied results in their order.
     */
    override fun compare(left: ConnectionTierResult, right: ConnectionTierResult): Int =
        compareValues(left.connections, right.connections)
}
