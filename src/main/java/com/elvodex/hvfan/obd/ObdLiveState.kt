/*
 * Holds the immutable snapshots the dashboard draws: link stage, ECU contact, battery temperature,
 * manual fan and auto-cooling settings, ECU customizations and log lines. As data classes with
 * defaults, each starts blank, with DISCONNECTED, no temperature and fan level 1, and changes
 * through copy() into a new value.
 */
package com.elvodex.hvfan.obd

import com.elvodex.hvfan.ble.BleConnectionState

/**
 * The dashboard shows the entry's name as it is.
 */
enum class ReverseBeepMode { SINGLE, CONTINUOUS }

enum class AutoDoorLockMode { OFF, BY_SPEED, BY_SHIFT_D }

/** ECU customizations read from the Meter (7C0) and Body (750) ECUs. */
data class EcuCodingState(
    val isReading: Boolean = false,
    val reverseBeep: ReverseBeepMode = ReverseBeepMode.SINGLE,
    val driverSeatbeltBeep: Boolean = true,
    val autoDoorLock: AutoDoorLockMode = AutoDoorLockMode.OFF,
    val hasBackup: Boolean = false,
    val lastResponse: String = "",
)

/** Auto cooling: enabled by the user, actively cooling when the battery is hot. */
data class AutoCoolingStatus(
    val isEnabled: Boolean = false,
    val isActivelyCooling: Boolean = false,
    val targetSpeed: Int = 0,
)

/** Everything the dashboard shows; ObdController is its only writer. */
data class ObdLiveState(
    val connectionState: BleConnectionState = BleConnectionState.DISCONNECTED,
    val hasEcuCommunication: Boolean = false,
    val batteryTemperature: Int? = null,
    val isManualFanForced: Boolean = false,
    val manualFanTargetLevel: Int = 1,
    val autoCoolingStatus: AutoCoolingStatus = AutoCoolingStatus(),
    val ecuCodingState: EcuCodingState = EcuCodingState(),
    val logs: List<String> = emptyList(),
)
