/*
 * A function that ignores its argument and returns null for every item.
 */
package com.elvodex.hvfan.ui

class DashboardItemKeyNone : (Any?) -> Any? {
    override fun invoke(it: Any?) = null
}
