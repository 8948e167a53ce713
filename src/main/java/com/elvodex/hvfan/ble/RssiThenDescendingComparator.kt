/*
 * Tie-breaking comparator: previous decides first, and its ties sort by stronger signal first.
 */
package com.elvodex.hvfan.ble

internal class RssiThenDescendingComparator<T>(
    private val previous: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val prev = previous.compare(a, b)
        return if (prev != 0) {
            prev
        } else {
            // Swapped arguments make order descending: a at -40 and b at -70 gives -1.
            compareValues(
                (b as DiscoveredBleDevice).rssi,
                (a as DiscoveredBleDevice).rssi
            )
        }
    }
}
