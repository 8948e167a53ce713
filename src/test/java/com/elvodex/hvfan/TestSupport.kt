package com.elvodex.hvfan

import com.elvodex.hvfan.ble.BleConnectionState
import com.elvodex.hvfan.ble.BleManager
import com.elvodex.hvfan.obd.ObdController
import com.elvodex.hvfan.stubs.Elm327CarStandIn
import org.robolectric.RuntimeEnvironment

fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in 10 s" }
        Thread.sleep(20)
    }
}

/** Puts [car] in range and connects to it as the picker does. */
fun connectBle(car: Elm327CarStandIn, bleManager: BleManager = BleManager(RuntimeEnvironment.getApplication(), 500)): BleManager {
    car.install(RuntimeEnvironment.getApplication())
    bleManager.scan()
    // single throws unless exactly one scanned device has the car's address, so the car must be
    // installed before the scan.
    bleManager.connect(bleManager.devices.value.single { it.address == car.address })
    waitFor { bleManager.connectionState.value == BleConnectionState.CONNECTED }
    return bleManager
}

/** A controller connected to [car], its ELM327 set up and its CAN bus checked. */
fun connectController(car: Elm327CarStandIn): ObdController {
    val bleManager = BleManager(RuntimeEnvironment.getApplication(), 500)
    val controller = ObdController(bleManager, pollIntervalMs = 50)
    connectBle(car, bleManager)
    waitFor { controller.isProtocolInitialized && controller.liveState.value.logs.any { "CAN" in it } }
    return controller
}
