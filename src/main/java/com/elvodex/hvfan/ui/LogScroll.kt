/*
 * Animates the log list to its last entry, and does nothing while there are no logs.
 */
package com.elvodex.hvfan.ui

import androidx.compose.foundation.lazy.LazyListState

import com.elvodex.hvfan.obd.ObdLiveState

internal suspend fun scrollLogsToEnd(liveState: ObdLiveState, listState: LazyListState) {
    if (liveState.logs.isNotEmpty()) listState.animateScrollToItem(liveState.logs.size - 1)
}
