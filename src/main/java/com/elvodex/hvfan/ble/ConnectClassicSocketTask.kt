package com.elvodex.hvfan.ble

/** Hands the device to [BleManager.connectGattClient] from the classic socket connect path. */
internal class ConnectClassicSocketTask(
    private val manager: BleManager,
    private val device: android.bluetooth.BluetoothDevice,
) {
    suspend fun execute() {
        // Only delegates; the manager's GATT client path makes the connection.
        manager.connectGattClient(device)
    }
}
