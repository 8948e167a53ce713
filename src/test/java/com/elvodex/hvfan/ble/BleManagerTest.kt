package com.elvodex.hvfan.ble

import com.elvodex.hvfan.connectBle
import com.elvodex.hvfan.stubs.Elm327CarStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BleManagerTest {

    @Test
    fun pickerListsBondedFirstThenStrongerSignal() {
        val app = RuntimeEnvironment.getApplication()
        Elm327CarStandIn("00:00:00:00:00:01").install(app, bonded = false, rssi = -40)
        Elm327CarStandIn("00:00:00:00:00:02").install(app, bonded = true, rssi = -80)
        Elm327CarStandIn("00:00:00:00:00:03").install(app, bonded = false, rssi = -70)
        val bleManager = BleManager(app)
        bleManager.scan()
        // Bonding outranks signal: 02 is bonded at -80 dBm and still comes first, then the
        // unbonded 01 at -40 ahead of 03 at -70.
        assertEquals(listOf("02", "01", "03"), bleManager.devices.value.map { it.address.takeLast(2) })
        assertTrue(bleManager.devices.value.first().isBonded)
    }

    @Test
    fun unansweredCommandEndsInTimeout() {
        val car = Elm327CarStandIn()
        val bleManager = connectBle(car)
        val log = mutableListOf<String>()
        bleManager.logSink = { log += it }
        // Set after connecting, so setup traffic is answered and only this command is swallowed;
        // the sink, attached just before, captures the timeout line.
        car.silent = true
        assertEquals("TIMEOUT", runBlocking { bleManager.sendCommand("0100") })
        assertTrue(log.contains("RX <<< TIMEOUT (0100)"))
    }
}
