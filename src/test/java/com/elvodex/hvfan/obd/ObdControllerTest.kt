package com.elvodex.hvfan.obd

import com.elvodex.hvfan.ble.BleManager
import com.elvodex.hvfan.connectController
import com.elvodex.hvfan.stubs.Elm327CarStandIn
import com.elvodex.hvfan.waitFor
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ObdControllerTest {

    /**
     * Runs the read to completion on the test thread and returns the text the controller left in
     * ecuCodingState.
     */
    private fun lastResponseOfRead(controller: ObdController): String {
        runBlocking { controller.readEcuCustomizations() }
        return controller.liveState.value.ecuCodingState.lastResponse
    }

    @Test
    fun readEcuCustomizationsErrorPaths() {
        // This BleManager never connects, so the read stops at the connection check.
        val offline = ObdController(BleManager(RuntimeEnvironment.getApplication()))
        assertEquals("Errore: OBD non connesso", lastResponseOfRead(offline))

        val noCan = connectController(Elm327CarStandIn("00:00:00:00:00:01").apply { busOn = false })
        assertTrue(lastResponseOfRead(noCan).contains("Nessuna comunicazione CAN"))

        // With READY off, every UDS request gets NRC 22, so the read must not claim a backup.
        val notReady = connectController(Elm327CarStandIn("00:00:00:00:00:02").apply { ready = false })
        assertTrue(lastResponseOfRead(notReady).startsWith("⚠️ Pre-condizioni non soddisfatte"))
        assertFalse(notReady.liveState.value.ecuCodingState.hasBackup)

        val cancelled = connectController(Elm327CarStandIn("00:00:00:00:00:03"))
        // The mutex is held first, so the launched read suspends on it. yield lets the read start
        // and reach that suspension, and it is cancelled while waiting. The in-progress flag must
        // then be clear.
        runBlocking {
            cancelled.obdTransactionMutex.lock()
            launch { cancelled.readEcuCustomizations() }.apply { yield(); cancel() }
            cancelled.obdTransactionMutex.unlock()
        }
        assertFalse(cancelled.isEcuOperationInProgress)
    }

    @Test
    fun autoCoolingDrivesTheFanFromBatteryTemperature() {
        val car = Elm327CarStandIn().apply { batteryTemperature = 45 }
        val controller = connectController(car)
        controller.setAutoCooling(true)
        waitFor { car.fanLevel == 4 }
        assertEquals(4, controller.liveState.value.autoCoolingStatus.targetSpeed)

        // A manual setting overrides auto cooling, and releasing it hands the fan back to the
        // automatic level, 4 again.
        controller.setManualFan(true, 2)
        waitFor { car.fanLevel == 2 }
        controller.setManualFan(false)
        waitFor { car.fanLevel == 4 }

        // Waiting for the reading to reach 36 first ensures the flag is checked against the new
        // value.
        car.batteryTemperature = 36 // between the thresholds: still cooling
        waitFor { controller.liveState.value.batteryTemperature == 36 }
        assertTrue(controller.liveState.value.autoCoolingStatus.isActivelyCooling)
        // Below the lower threshold cooling stops, and the fan is also handed back, so the car's
        // level returns to null.
        car.batteryTemperature = 30
        waitFor { !controller.liveState.value.autoCoolingStatus.isActivelyCooling }
        waitFor { car.fanLevel == null }
    }

    @Test
    fun elm327ProtocolRules() {
        // Echo lines, the SEARCHING... status, blank lines and the trailing > prompt are all
        // dropped, leaving only the data line.
        assertEquals("62 01 AC 01", Elm327Protocol.cleanResponse("ATE0\rSEARCHING...\r62 01 AC 01\r\r>"))
        // A response is positive when its first byte is the request SID plus 0x40, so 22 pairs
        // with 62. Without a SID any positive byte counts, so 5003 passes alone but fails against
        // 22. 7F and NO DATA are never positive.
        assertTrue(Elm327Protocol.isUdsPositiveResponse("62 01 AC 01", "22"))
        assertTrue(Elm327Protocol.isUdsPositiveResponse("5003"))
        assertFalse(Elm327Protocol.isUdsPositiveResponse("5003", "22"))
        assertFalse(Elm327Protocol.isUdsPositiveResponse("7F2231"))
        assertFalse(Elm327Protocol.isUdsPositiveResponse("NO DATA"))
        // Splits a negative response into service and code, spaced or not, and finds 7F after a
        // leading 40 gateway byte; a 7F with no bytes after it gives null.
        assertEquals(Elm327Protocol.UdsNrc("10", "22"), Elm327Protocol.extractUdsNrc("7F 10 22"))
        assertEquals("22", Elm327Protocol.extractUdsNrc("407F1022")?.nrc)
        assertNull(Elm327Protocol.extractUdsNrc("6201AC7F"))
    }
}
