/*
 * Turns a per-item key function into a key lookup by list index.
 */
package com.elvodex.hvfan.ui

class DashboardItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
