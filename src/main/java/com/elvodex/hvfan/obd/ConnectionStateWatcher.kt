/*
 * Suspends while collecting the BLE manager's connection-state flow, handing every emitted state
 * to a collector built from the controller.
 */
package com.elvodex.hvfan.obd

import com.elvodex.hvfan.ble.BleConnectionState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects Bluetooth connection state changes from BleManager.
 */
internal class ConnectionStateWatcher(private val controller: ObdController) {

    suspend fun run() {
        controller.bleManager.connectionState.collect(controller.ConnectionStateCollector(controller))
    }
}
