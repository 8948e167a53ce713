package com.elvodex.hvfan.ble

/** A device found during discovery, with its transport type. */
data class DiscoveredBleDevice(
    val name: String,
    val address: String,
    val rssi: Int,
    val isBonded: Boolean = false,
    val transportType: BluetoothTransportType = BluetoothTransportType.AUTO,
)
