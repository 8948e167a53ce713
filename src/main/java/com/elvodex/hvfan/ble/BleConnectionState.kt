/*
 * The GATT link's stages, in the order BleManager moves through them while connecting.
 */
package com.elvodex.hvfan.ble

enum class BleConnectionState { DISCONNECTED, CONNECTING, DISCOVERING_SERVICES, CONNECTED }
