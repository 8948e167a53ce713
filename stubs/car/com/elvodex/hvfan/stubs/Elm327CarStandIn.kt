/*
 * Stand-in for a device: an ELM327 Bluetooth LE adapter plugged into a Yaris Hybrid. It is neither
 * the adapter nor the car. Through Robolectric's Bluetooth shadows it is found by a scan, answers
 * connectGatt as a peripheral with a write and a notify characteristic, reads each command line
 * that the app writes and notifies a reply computed from its own state, then the '>' prompt.
 */
package com.elvodex.hvfan.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import com.elvodex.hvfan.obd.ToyotaYarisCommands
import java.util.UUID
import org.robolectric.Shadows.shadowOf

class Elm327CarStandIn(val address: String = "00:1D:A5:00:12:34", private val deviceName: String = "OBDII BLE") {
    /** Hybrid system READY: without it the ECUs refuse sessions and requests with NRC 22. */
    @Volatile var ready = true
    /** The CAN bus answers; without it every ECU request gets NO DATA. */
    @Volatile var busOn = true
    /** The adapter reads every command and never replies. */
    @Volatile var silent = false
    @Volatile var batteryTemperature = 30
    /** The level forced through input/output control; null while the hybrid ECU drives the fan. */
    @Volatile var fanLevel: Int? = null
        private set
    /** DID values (hex) of each ECU, by request header; the body ECU 750 sits behind the gateway. */
    val ecuDids = mutableMapOf(
        "7C0" to mutableMapOf("01AC" to "01", "01A0" to "01"),
        "750" to mutableMapOf("B001" to "02"),
        "7C4" to mutableMapOf("C001" to "00"),
        "7A0" to mutableMapOf("D001" to "00"),
        ToyotaYarisCommands.HEADER_HYBRID to mutableMapOf(),
    )
    private val extendedSessions = mutableSetOf<String>()
    private var header = FUNCTIONAL_HEADER
    private var echo = true
    private var spaces = true
    private val line = StringBuilder()
    private var gatt: BluetoothGatt? = null
    private val notifyCharacteristic = BluetoothGattCharacteristic(NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
        addDescriptor(BluetoothGattDescriptor(CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
    }
    private val writeCharacteristic = object : BluetoothGattCharacteristic(WRITE_UUID, PROPERTY_WRITE, 0) {
        // Every write of the app, old or new API, sets the value first.
        @Deprecated("The shadow's write path") override fun setValue(value: ByteArray?): Boolean {
            value?.forEach { onByte(it.toInt().toChar()) }
            return super.setValue(value)
        }
    }
    private val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(writeCharacteristic)
        addCharacteristic(notifyCharacteristic)
    }

    /** Puts the adapter in range: bonded or not, and found by the next scan with [rssi]. */
    fun install(context: Context, bonded: Boolean = false, rssi: Int = -60) {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).apply {
            setName(deviceName)
            setType(BluetoothDevice.DEVICE_TYPE_LE)
            setBondState(if (bonded) BluetoothDevice.BOND_BONDED else BluetoothDevice.BOND_NONE)
            setGattConnectionInterceptor { onConnect(it) }
        }
        if (bonded) shadowOf(adapter).setBondedDevices(adapter.bondedDevices + device)
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, rssi, 0))
    }

    private fun onConnect(gatt: BluetoothGatt) {
        this.gatt = gatt
        shadowOf(gatt).apply {
            addDiscoverableService(service)
            allowCharacteristicNotification(notifyCharacteristic)
            notifyConnection(address)
        }
    }

    private fun onByte(c: Char) {
        if (c != '\r') {
            line.append(c)
            return
        }
        val typed = line.toString()
        line.clear()
        if (silent) return
        val reply = (if (echo) "$typed\r" else "") + answer(typed.replace(" ", "").uppercase()) + "\r\r>"
        val gatt = gatt ?: return
        reply.chunked(20).forEach {
            notifyCharacteristic.value = it.toByteArray(Charsets.US_ASCII)
            shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, notifyCharacteristic, notifyCharacteristic.value)
        }
    }

    private fun answer(cmd: String): String = when {
        // A bare carriage return gets an empty answer here, whereas a real ELM327 repeats the
        // previous command.
        cmd.isEmpty() -> ""
        cmd == "ATZ" -> "\r\rELM327 v1.5".also { echo = true; spaces = true; header = FUNCTIONAL_HEADER }
        cmd == "ATE0" -> "OK".also { echo = false }
        cmd == "ATS0" -> "OK".also { spaces = false }
        // Any text after ATSH becomes the header without checks, whereas a real ELM327 answers ?
        // to a malformed header.
        cmd.startsWith("ATSH") -> "OK".also { header = cmd.substring(4) }
        // Every other AT command gets ?, though a real ELM327 also accepts many more, such as ATH1
        // or ATSP0.
        cmd.startsWith("AT") -> if (cmd in listOf("ATL0", "ATH0", "ATSP6")) "OK" else "?"
        else -> ecuReply(cmd)?.let { if (spaces) it.chunked(2).joinToString(" ") else it } ?: "NO DATA"
    }

    private fun ecuReply(request: String): String? = when {
        !busOn -> null
        header == FUNCTIONAL_HEADER -> if (request == "0100") "4100$SUPPORTED_PIDS" else null
        header == "750" -> if (request.startsWith("40")) "40" + uds(header, request.substring(2)) else null
        header in ecuDids -> uds(header, request)
        else -> null
    }

    /** One UDS request to [ecu]: sessions, reads and the hybrid ECU's fan control. */
    private fun uds(ecu: String, request: String): String {
        val sid = request.take(2)
        val did = request.drop(2).take(4)
        return when {
            !ready -> "7F${sid}22"
            request == "1001" -> "5001".also { extendedSessions -= ecu }
            request == "1003" -> "5003".also { extendedSessions += ecu }
            sid == "22" -> readDid(ecu, did)?.let { "62$did$it" } ?: "7F2231"
            sid == "2F" && (ecu != ToyotaYarisCommands.HEADER_HYBRID || did != ToyotaYarisCommands.DID_BATTERY_FAN) -> "7F2F31"
            sid == "2F" && ecu !in extendedSessions -> "7F2F7F"
            request == ToyotaYarisCommands.FAN_RETURN_CONTROL -> "6F${did}00".also { fanLevel = null }
            sid == "2F" && request.length == 10 && request.substring(6, 8) == "03" ->
                "6F" + request.drop(2).also { fanLevel = request.takeLast(2).toInt(16) }
            else -> "7F${sid}12"
        }
    }

    private fun readDid(ecu: String, did: String): String? =
        if (ecu == ToyotaYarisCommands.HEADER_HYBRID && did == ToyotaYarisCommands.DID_BATTERY_TEMPERATURE) "%02X".format(batteryTemperature + 40)
        else ecuDids[ecu]?.get(did)

    private companion object {
        const val FUNCTIONAL_HEADER = "7DF"
        const val SUPPORTED_PIDS = "BE1FA813"
        val SERVICE_UUID: UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
        val NOTIFY_UUID: UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")
        val WRITE_UUID: UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb")
        val CLIENT_CONFIG_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
