/*
 * Suspends until the deferred completes, returning its response or rethrowing its failure.
 */
package com.elvodex.hvfan.ble

import kotlinx.coroutines.CompletableDeferred

/** Awaits the command response. */
internal class SendCommandResultTask(
    private val deferred: CompletableDeferred<String>,
) {
    suspend fun execute(): String = deferred.await()
}
