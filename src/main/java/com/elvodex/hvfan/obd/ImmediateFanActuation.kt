/*
 * Chooses and sends one fan command under the controller's OBD transaction mutex. A manual
 * override wins, active auto cooling comes next, and otherwise the fan is released.
 */
package com.elvodex.hvfan.obd

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

/**
 * Central dispatcher for immediate fan actuation.
 * Re-evaluates the current operating mode and sends the
 * corresponding fan command.
 */
internal class ImmediateFanActuation(private val controller: ObdController) {

    suspend fun run() {
        try {
            // Holding the mutex keeps these commands from interleaving with other transactions
            // that take the same lock.
            controller.obdTransactionMutex.withLock {
                val manualFanForced = controller._liveState.value.isManualFanForced
                val manualFanTargetLevel = controller._liveState.value.manualFanTargetLevel
                if (manualFanForced) {
                    controller.sendFanActuationCommands(manualFanTargetLevel)
                } else if (controller._liveState.value.autoCoolingStatus.isEnabled &&
                    controller._liveState.value.autoCoolingStatus.isActivelyCooling
                ) {
                    // Auto cooling sends its target speed only when it is both enabled and
                    // actively cooling. If it is enabled but idle, control falls through to
                    // release.
                    controller.sendFanActuationCommands(controller._liveState.value.autoCoolingStatus.targetSpeed)
                } else {
                    controller.sendFanReleaseCommands()
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is caught before the generic handler, so it is not logged as an error.
            return
        } catch (e: Exception) {
            Log.e("ObdController", "Errore attuazione immediata ventola", e)
        }
    }
}
