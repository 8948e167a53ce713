/*
 * Three transport choices; DiscoveredBleDevice uses AUTO when none is given.
 */
package com.elvodex.hvfan.ble

enum class BluetoothTransportType {
    BLE,
    CLASSIC_SPP,
    AUTO,
}
