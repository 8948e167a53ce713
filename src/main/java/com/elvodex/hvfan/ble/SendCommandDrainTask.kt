package com.elvodex.hvfan.ble

import kotlinx.coroutines.CompletableDeferred

/** Waits until the drain signal completes. */
internal class SendCommandDrainTask(
    private val drainDeferred: CompletableDeferred<Unit>,
) {
    suspend fun execute() {
        // Suspends until completed elsewhere; an exceptional completion is rethrown here.
        drainDeferred.await()
    }
}
