/*
 * Finds an ELM327 adapter and runs text commands on it over GATT. scan() fills a sorted device
 * list, connect() opens the link, and gattCallback picks a write and a notify characteristic
 * before it reports CONNECTED. sendCommand() holds commandMutex for one exchange. It arms
 * pendingReply, writes through GattOutputStream, whose flush waits for the write callback, and
 * then awaits the text that onCharacteristicChanged gathers up to a '>'.
 */
package com.elvodex.hvfan.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

/**
 * The ELM327 adapter over Bluetooth LE: device list and scan, GATT client connection, and the
 * command exchange (a command line out, the reply up to the '>' prompt back).
 */
@Suppress("DEPRECATION") // the characteristic and descriptor calls that every API level has
class BleManager(
    private val context: Context,
    private val replyTimeoutMs: Long = 4_000,
) {
    private val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    /**
     * SupervisorJob: a failed connect coroutine does not cancel later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val commandMutex = Mutex()
    /**
     * Locked on itself, because the GATT callbacks fill it on another thread than the command's.
     */
    private val replyBuffer = StringBuilder()
    private val devicesByAddress = LinkedHashMap<String, DiscoveredBleDevice>()
    private val _devices = MutableStateFlow<List<DiscoveredBleDevice>>(emptyList())
    private val _connectionState = MutableStateFlow(BleConnectionState.DISCONNECTED)
    private var gatt: BluetoothGatt? = null
    private var outStream: OutputStream? = null
    /**
     * Reset by each service discovery, so the first command on a new link wakes the adapter once.
     */
    private var isAwake = false
    /**
     * Each write callback releases one permit, and each flush takes one or gives up after
     * replyTimeoutMs.
     */
    private val writeAcknowledged = Semaphore(0)
    @Volatile private var pendingReply: CompletableDeferred<String>? = null

    /** Receives the "TX >>> …" / "RX <<< …" lines of each exchange. */
    var logSink: (String) -> Unit = {}
    val devices: StateFlow<List<DiscoveredBleDevice>> = _devices.asStateFlow()
    val connectionState: StateFlow<BleConnectionState> = _connectionState.asStateFlow()

    /**
     * The innermost comparator ties every pair and sortedWith is stable, so ties keep the
     * insertion order of devicesByAddress.
     */
    private val pickerOrder = RssiThenDescendingComparator(BondedThenDescendingComparator(Comparator<DiscoveredBleDevice> { _, _ -> 0 }))

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Keeps any bonded flag already recorded for this address.
            addDevice(result.device, result.rssi, BluetoothTransportType.BLE, devicesByAddress[result.device.address]?.isBonded == true)
        }
    }

    /** Lists the bonded devices, then scans for BLE devices; each result updates the list. */
    fun scan() {
        // Keeps a known RSSI, else -127. A classic-only device becomes CLASSIC_SPP, so connect()
        // uses the socket task instead of GATT.
        adapter.bondedDevices.orEmpty().forEach { addDevice(it, devicesByAddress[it.address]?.rssi ?: -127, transportOf(it), true) }
        // The scanner is null while Bluetooth is off, and then only bonded devices are listed.
        // Stopping first makes a repeated scan() restart instead of registering the same callback
        // twice.
        adapter.bluetoothLeScanner?.run {
            stopScan(scanCallback)
            startScan(scanCallback)
        }
    }

    private fun transportOf(device: BluetoothDevice) = when (device.type) {
        BluetoothDevice.DEVICE_TYPE_LE -> BluetoothTransportType.BLE
        BluetoothDevice.DEVICE_TYPE_CLASSIC -> BluetoothTransportType.CLASSIC_SPP
        else -> BluetoothTransportType.AUTO
    }

    /**
     * The name falls back to the address, and each call publishes a new, fully sorted list.
     */
    private fun addDevice(device: BluetoothDevice, rssi: Int, transport: BluetoothTransportType, bonded: Boolean) {
        synchronized(devicesByAddress) {
            devicesByAddress[device.address] = DiscoveredBleDevice(device.name ?: device.address, device.address, rssi, bonded, transport)
            _devices.value = devicesByAddress.values.sortedWith(pickerOrder)
        }
    }

    /**
     * Drops the current link first, so only one GATT handle is open at a time. The work runs on
     * scope, and its progress shows through connectionState.
     */
    fun connect(device: DiscoveredBleDevice) {
        adapter.bluetoothLeScanner?.stopScan(scanCallback)
        disconnect()
        val remote = adapter.getRemoteDevice(device.address)
        scope.launch {
            if (device.transportType == BluetoothTransportType.CLASSIC_SPP) ConnectClassicSocketTask(this@BleManager, remote).execute()
            else connectGattClient(remote)
        }
    }

    /** GATT client: connect, discover the services, take the write and notify characteristics. */
    suspend fun connectGattClient(device: BluetoothDevice) {
        _connectionState.value = BleConnectionState.CONNECTING
        logSink("Connessione GATT a ${device.address}...")
        // Asks for a direct connection over LE, even on dual-mode devices. It returns once the
        // request is made, and gattCallback does the rest.
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    fun disconnect() {
        // close() unregisters gattCallback, so DISCONNECTED is set here and not by the callback.
        gatt?.run { disconnect(); close() }
        gatt = null
        outStream = null
        _connectionState.value = BleConnectionState.DISCONNECTED
    }

    private val gattCallback = object : BluetoothGattCallback() {
        // On a drop outStream is cleared, so commands report not connected until the next link is
        // set up.
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                _connectionState.value = BleConnectionState.DISCOVERING_SERVICES
                gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                logSink("⚠️ Adattatore OBD disconnesso (status $status)")
                gatt.close()
                outStream = null
                _connectionState.value = BleConnectionState.DISCONNECTED
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // Takes the first writable characteristic (with or without response) and the first
            // notifying one across all services. They may sit in different services or be the same
            // characteristic.
            val characteristics = gatt.services.flatMap { it.characteristics }
            val write = characteristics.firstOrNull {
                it.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
            }
            val notify = characteristics.firstOrNull { it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 }
            // If either is missing, the link is ended, and the disconnect callback then sets
            // DISCONNECTED.
            if (write == null || notify == null || !gatt.setCharacteristicNotification(notify, true)) {
                logSink("ERR: servizio ELM327 non trovato")
                gatt.disconnect()
                return
            }
            this@BleManager.gatt = gatt
            outStream = GattOutputStream(gatt, write)
            isAwake = false
            // Connected once notifications are on: the first command's write waits for this one.
            val config = notify.getDescriptor(CLIENT_CONFIG)
            // Without the descriptor, the link counts as connected right away.
            if (config == null) _connectionState.value = BleConnectionState.CONNECTED
            else {
                config.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                gatt.writeDescriptor(config)
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            _connectionState.value = BleConnectionState.CONNECTED
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
            writeAcknowledged.release()

        @Deprecated("Called by every API level; the value is on the characteristic")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // A reply may span several notifications: "41 00" then " BE 1F\r\r>" complete with "41
            // 00 BE 1F\r\r". Text after the '>' is dropped along with the buffer.
            val text = String(characteristic.value ?: return, Charsets.US_ASCII)
            synchronized(replyBuffer) {
                replyBuffer.append(text)
                val prompt = replyBuffer.indexOf(">")
                if (prompt >= 0) {
                    pendingReply?.complete(replyBuffer.substring(0, prompt))
                    replyBuffer.setLength(0)
                }
            }
        }
    }

    /**
     * Collects the bytes of a write and sends them to the write characteristic on flush, which
     * returns once the write is acknowledged: a GATT client has one write in flight at a time.
     */
    private inner class GattOutputStream(private val gatt: BluetoothGatt, private val characteristic: BluetoothGattCharacteristic) : OutputStream() {
        private val pending = ByteArrayOutputStream()
        override fun write(b: Int) = pending.write(b)
        override fun flush() {
            // The deprecated write sends the characteristic's current value, so the value is set
            // first. If no acknowledgement comes within replyTimeoutMs, the flush returns anyway.
            characteristic.value = pending.toByteArray()
            gatt.writeCharacteristic(characteristic)
            pending.reset()
            writeAcknowledged.tryAcquire(replyTimeoutMs, TimeUnit.MILLISECONDS)
        }
    }

    private fun expectReply(): CompletableDeferred<String> = CompletableDeferred<String>().also {
        // Clearing and arming under one lock keeps leftover text out of the new reply.
        synchronized(replyBuffer) { replyBuffer.setLength(0); pendingReply = it }
    }

    /**
     * Sends one command and returns the adapter's reply up to the '>' prompt, or "TIMEOUT". The
     * first command after connecting wakes the adapter with a bare CR and drains its prompt.
     */
    suspend fun sendCommand(cmd: String): String = commandMutex.withLock {
        val out = outStream ?: return "ERR: OBD non connesso".also { logSink("TX >>> $cmd $it") }
        try {
            // One timeout covers both the wake and the command. It is caught inside withLock, so
            // the mutex is released and "TIMEOUT" is returned.
            withTimeout(replyTimeoutMs) {
                if (!isAwake) {
                    val drain = CompletableDeferred<Unit>()
                    // drain completes only when a '>' answers the bare CR, so that prompt cannot
                    // complete the command's reply.
                    expectReply().invokeOnCompletion { drain.complete(Unit) }
                    SendWakeSequenceTask(out, "\r".toByteArray(Charsets.US_ASCII)).execute()
                    SendCommandDrainTask(drain).execute()
                    // A timeout before this point leaves it false, so the next command wakes the
                    // adapter again.
                    isAwake = true
                }
                // Armed before writing, so a fast reply cannot arrive ahead of its deferred.
                val reply = expectReply()
                logSink("TX >>> $cmd")
                SendCommandWriteTask(out, cmd.toByteArray(Charsets.US_ASCII)).execute()
                SendCommandCrTask(out).execute()
                // Inner CRs stay in the returned text and become spaces only in the log.
                SendCommandResultTask(reply).execute().trim().also { logSink("RX <<< ${it.replace('\r', ' ')}") }
            }
        } catch (e: TimeoutCancellationException) {
            logSink("RX <<< TIMEOUT ($cmd)")
            "TIMEOUT"
        }
    }

    private companion object {
        /**
         * The standard Client Characteristic Configuration descriptor.
         */
        val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
