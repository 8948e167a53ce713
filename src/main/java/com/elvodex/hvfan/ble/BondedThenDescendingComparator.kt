/*
 * Tie-breaking comparator: ordering from previous wins, and only its ties are split by bonding,
 * bonded devices first.
 */
package com.elvodex.hvfan.ble

internal class BondedThenDescendingComparator<T>(
    private val previous: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val prev = previous.compare(a, b)
        return if (prev != 0) {
            prev
        } else {
            // Swapped arguments put true first (bonded a, unbonded b gives -1), and items that are
            // not DiscoveredBleDevice throw here.
            compareValues(
                (b as DiscoveredBleDevice).isBonded,
                (a as DiscoveredBleDevice).isBonded
            )
        }
    }
}
