/*
 * Keeps one state flow for the adapter connection, battery temperature, auto-cooling decision,
 * manual fan override and ECU coding readout, and changes the car through ELM327 and UDS commands
 * sent by the BLE manager. Construction routes BLE log lines into that state and starts two
 * coroutines on a private scope: a connection watcher, and a battery temperature poll that can
 * launch fan actuation. Each sequence that sets the CAN header and then talks to an ECU runs under
 * obdTransactionMutex, so a header and its requests are never split by another coroutine.
 * isProtocolInitialized holds back polling and coding reads until ELM_INIT has run, and
 * isEcuOperationInProgress pauses the poll during the long multi-ECU read.
 */
package com.elvodex.hvfan.obd

import android.util.Log
import com.elvodex.hvfan.ble.BleConnectionState
import com.elvodex.hvfan.ble.BleManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Drives the car through the ELM327 adapter: connection set-up, fan actuation, auto cooling and
 * ECU customizations. Its own scope runs the connection watcher and the battery temperature poll.
 */
class ObdController(
    internal val bleManager: BleManager,
    private val pollIntervalMs: Long = 5_000,
) {
    /**
     * Internal so code in the same module can write it. Writers use either the atomic update { }
     * or plain value assignment.
     */
    internal val _liveState = MutableStateFlow(ObdLiveState())
    val liveState: StateFlow<ObdLiveState> = _liveState.asStateFlow()

    /** One OBD transaction at a time: a header switch and the requests that depend on it. */
    internal val obdTransactionMutex = Mutex()
    @Volatile internal var isProtocolInitialized = false
    /**
     * Stays true for the whole coding read, including its wait for the mutex. Meanwhile the poll
     * skips its cycles instead of queueing behind that read.
     */
    @Volatile internal var isEcuOperationInProgress = false
    /**
     * Holds the first candidate DID whose reply the discovery loop accepted. The value is kept
     * across reads, and parsing falls back to "01AC" when it is null.
     */
    internal var discoveredMeterReverseBeepDid: String? = null
    /**
     * Holds the first seatbelt candidate DID whose reply was accepted. Parsing falls back to
     * "01A0" when it is null.
     */
    internal var discoveredMeterSeatbeltDid: String? = null
    /**
     * Chooses which form the 750 session requests try first, plain "1003" or the "40 10 03" form,
     * and which form buildGatewayUdsRead uses. It is inverted only when the alternative form is
     * the one that gets confirmed.
     */
    internal var useBcmGatewayPrefix = false
    /**
     * Holds the last header sent with ATSH. Null means unknown, so the next ensureCanHeader call
     * always sends it.
     */
    private var currentHeader: String? = null
    /**
     * With SupervisorJob, a failure in one launched coroutine does not cancel its siblings, such
     * as the watcher or the poll.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    init {
        // Messages from the BLE layer end up in the same bounded log list as the controller's own
        // messages.
        bleManager.logSink = ::addLog
        // The watcher and the poll run concurrently from the moment the controller exists.
        scope.launch { ConnectionStateWatcher(this@ObdController).run() }
        scope.launch { pollBatteryTemperature() }
    }

    fun addLog(message: String) {
        // Appends the message and keeps only the newest MAX_LOGS entries: with 300 logs stored,
        // one more drops the oldest. update retries on contention, so concurrent callers do not
        // lose entries.
        _liveState.update { it.copy(logs = (it.logs + message).takeLast(MAX_LOGS)) }
    }

    fun disconnect() = bleManager.disconnect()

    /** Forces the fan at [level] (1 to MAX_FAN_LEVEL) or hands it back, then actuates at once. */
    fun setManualFan(forced: Boolean, level: Int = _liveState.value.manualFanTargetLevel) {
        _liveState.update {
            // The level is clamped, so 0 becomes 1 and anything above MAX_FAN_LEVEL becomes
            // MAX_FAN_LEVEL. The default argument reuses the stored target, so setManualFan(false)
            // leaves the level unchanged.
            it.copy(isManualFanForced = forced, manualFanTargetLevel = level.coerceIn(1, ToyotaYarisCommands.MAX_FAN_LEVEL))
        }
        // The state is written before the launch, so the new flags are already in _liveState when
        // actuation starts.
        actuateFan()
    }

    fun setAutoCooling(enabled: Boolean) {
        // Only isEnabled changes here; isActivelyCooling and targetSpeed keep whatever the last
        // poll set.
        _liveState.update { it.copy(autoCoolingStatus = it.autoCoolingStatus.copy(isEnabled = enabled)) }
        actuateFan()
    }

    fun launchReadEcuCustomizations() {
        // Runs in the background on the controller scope. readEcuCustomizations reports its own
        // guard failures and exceptions through ecuCodingState.
        scope.launch { readEcuCustomizations() }
    }

    private fun actuateFan() {
        // Each call launches a separate coroutine, so several actuations can be pending at once.
        scope.launch { ImmediateFanActuation(this@ObdController).run() }
    }

    /** Sends ATSH only when the header changes; the caller holds obdTransactionMutex. */
    internal suspend fun ensureCanHeader(header: String) {
        // The cache is only valid because the caller holds the mutex, so no other transaction can
        // change the header between this check and the requests that follow.
        if (currentHeader == header) return
        bleManager.sendCommand("ATSH$header")
        currentHeader = header
    }

    /** Hybrid ECU, extended session, then the fan forced at [level]. */
    internal suspend fun sendFanActuationCommands(level: Int) {
        ensureCanHeader(ToyotaYarisCommands.HEADER_HYBRID)
        // The session reply is not inspected. Only the 2F reply decides which log line is written,
        // and the ECU is left in the extended session.
        bleManager.sendCommand("1003")
        val reply = Elm327Protocol.cleanResponse(bleManager.sendCommand(ToyotaYarisCommands.buildFanControl(level)))
        if (Elm327Protocol.isUdsPositiveResponse(reply, "2F")) addLog("✅ Ventola HV forzata al livello $level")
        else addLog("⚠️ Comando ventola livello $level non confermato: $reply")
    }

    /** Hands the fan back to the hybrid ECU and returns to the default session. */
    internal suspend fun sendFanReleaseCommands() {
        ensureCanHeader(ToyotaYarisCommands.HEADER_HYBRID)
        bleManager.sendCommand("1003")
        val reply = Elm327Protocol.cleanResponse(bleManager.sendCommand(ToyotaYarisCommands.FAN_RETURN_CONTROL))
        // Returns the ECU to the default session after control is handed back. Confirmation is
        // judged on the 2F reply, not on this one.
        bleManager.sendCommand("1001")
        if (Elm327Protocol.isUdsPositiveResponse(reply, "2F")) addLog("✅ Ventola HV restituita alla centralina")
        else addLog("⚠️ Rilascio ventola non confermato: $reply")
    }

    /**
     * While connected, reads the battery temperature; auto cooling starts at COOLING_START_C and
     * stops below COOLING_STOP_C, and a change of its decision is actuated at once.
     */
    private suspend fun pollBatteryTemperature() {
        while (true) {
            // The delay comes first, so with the default interval the first reading happens 5000
            // ms after construction.
            delay(pollIntervalMs)
            // Skips the cycle until ELM_INIT has run, and while a coding read holds or waits for
            // the mutex.
            if (!isProtocolInitialized || isEcuOperationInProgress) continue
            val temperature = try {
                // The lock is held only for this single read, not for the state update or the
                // actuation decision.
                obdTransactionMutex.withLock { readBatteryTemperature() }
            } catch (e: Exception) {
                Log.e("ObdController", "Errore lettura temperatura batteria", e)
                null
            } ?: continue
            val previous = _liveState.value.autoCoolingStatus
            // This is hysteresis. When not cooling, cooling starts at 38 °C; once cooling, it
            // continues down to 35 °C. At 36 °C the fan stays on if it was already cooling and
            // stays off if it was not.
            val cooling = temperature >= if (previous.isActivelyCooling) COOLING_STOP_C else COOLING_START_C
            // Uses integer division truncated toward zero. 38 gives 0/3+2 = 2, 44 gives 6/3+2 = 4,
            // and while still cooling at 35, (35-38)/3 = -1 gives 1. The result is capped at
            // MAX_FAN_LEVEL, and no cooling means 0.
            val speed = if (cooling) ((temperature - COOLING_START_C) / 3 + 2).coerceAtMost(ToyotaYarisCommands.MAX_FAN_LEVEL) else 0
            _liveState.update {
                it.copy(batteryTemperature = temperature, autoCoolingStatus = it.autoCoolingStatus.copy(isActivelyCooling = cooling, targetSpeed = speed))
            }
            // Uses the snapshot taken before the update. Actuation is launched only when auto
            // cooling is enabled and either the on/off decision or the speed changed; a steady
            // reading launches nothing.
            if (previous.isEnabled && (cooling != previous.isActivelyCooling || speed != previous.targetSpeed)) actuateFan()
        }
    }

    /**
     * The caller holds obdTransactionMutex. Returns null when the reply does not match.
     */
    private suspend fun readBatteryTemperature(): Int? {
        ensureCanHeader(ToyotaYarisCommands.HEADER_HYBRID)
        val compact = Elm327Protocol.cleanResponse(
            bleManager.sendCommand(ToyotaYarisCommands.buildUdsRead(ToyotaYarisCommands.DID_BATTERY_TEMPERATURE))
        ).replace(" ", "")
        val marker = "62${ToyotaYarisCommands.DID_BATTERY_TEMPERATURE}"
        // The reply, with spaces removed, must start with 62 plus the DID and carry at least one
        // data byte after it. Any leading text makes it fail.
        if (!compact.startsWith(marker) || compact.length < marker.length + 2) return null
        // Takes one byte minus 40. For example, 4E is 78, which gives 38 °C. A non-hex byte makes
        // toInt throw, and the poll catches it.
        return compact.substring(marker.length, marker.length + 2).toInt(16) - 40
    }

    /** Follows the adapter's connection: ELM327 set-up and CAN check on connect, reset on loss. */
    inner class ConnectionStateCollector(private val controller: ObdController) : FlowCollector<BleConnectionState> {
        override suspend fun emit(value: BleConnectionState) {
            // Every emitted state is copied into the live state first. States other than CONNECTED
            // and DISCONNECTED stop here.
            controller._liveState.update { it.copy(connectionState = value) }
            // Initialisation holds the mutex so no poll or coding read can interleave its requests
            // with ELM_INIT.
            if (value == BleConnectionState.CONNECTED) controller.obdTransactionMutex.withLock {
                controller.addLog("Inizializzazione ELM327...")
                ToyotaYarisCommands.ELM_INIT.forEach { controller.bleManager.sendCommand(it) }
                // Cleared so the first transaction after initialisation resends ATSH.
                controller.currentHeader = null
                // Set before the CAN check, so the poll resumes even when no ECU answers. Coding
                // reads additionally require hasEcuCommunication.
                controller.isProtocolInitialized = true
                val reply = Elm327Protocol.cleanResponse(controller.bleManager.sendCommand(ToyotaYarisCommands.CAN_CHECK))
                // hasEcuCommunication comes only from a positive reply to CAN_CHECK for service
                // 01.
                val hasCan = Elm327Protocol.isUdsPositiveResponse(reply, "01")
                controller._liveState.update { it.copy(hasEcuCommunication = hasCan) }
                controller.addLog(if (hasCan) "✅ Bus CAN agganciato" else "⚠️ Nessuna risposta dal bus CAN: $reply")
            } else if (value == BleConnectionState.DISCONNECTED) {
                // currentHeader is not cleared here; the next CONNECTED clears it before anything
                // is sent.
                controller.isProtocolInitialized = false
                controller._liveState.update { it.copy(hasEcuCommunication = false) }
            }
        }
    }

    /**
     * Reads the meter, body, air conditioner and ADAS units in one locked transaction, then turns
     * the replies into reverse beep, seatbelt beep and auto door lock settings. The three outcomes
     * are: success with a backup, precondition failure, or no response.
     */
    suspend fun readEcuCustomizations() {
        // Both guards return before the in-progress flag is set, so the finally block never runs
        // for them.
        if (!isProtocolInitialized) {
            _liveState.value = _liveState.value.copy(
                ecuCodingState = _liveState.value.ecuCodingState.copy(lastResponse = "Errore: OBD non connesso")
            )
            return
        }
        if (!_liveState.value.hasEcuCommunication) {
            _liveState.value = _liveState.value.copy(
                ecuCodingState = _liveState.value.ecuCodingState.copy(
                    lastResponse = "Errore: Nessuna comunicazione CAN. Auto in READY?"
                )
            )
            addLog("⚠️ ECU Coding interrotto: Il bus CAN non è agganciato (hasEcuCommunication=false).")
            return
        }

        // Set before waiting on the mutex. The finally block clears it, also when the wait is
        // cancelled.
        isEcuOperationInProgress = true
        addLog("Avvio lettura configurazione centraline UDS (Meter 7C0, Body 750, Aircon 7C4, ADAS 7A0)...")
        // isReading stays true until one of the outcome branches or the catch block clears it.
        _liveState.value = _liveState.value.copy(
            ecuCodingState = _liveState.value.ecuCodingState.copy(
                isReading = true,
                lastResponse = "Lettura impostazioni centralina in corso (UDS Mode 22)..."
            )
        )

        try {
        // All four headers and their sessions share one mutex hold, so the poll cannot switch the
        // header between a session request and its read.
        obdTransactionMutex.withLock {
            // --- 1. Strumentazione 7C0 ---
            ensureCanHeader("7C0")
            
            // Attiva Sessione Estesa Diagnostica Strumentazione
            val extStartMeter = bleManager.sendCommand("1003")
            val startMeterCleaned = Elm327Protocol.cleanResponse(extStartMeter)
            // Counts as confirmed if the reply is positive for service 10 or contains "5003" or
            // "50" anywhere in the text.
            val isMeterExtSuccess = Elm327Protocol.isUdsPositiveResponse(startMeterCleaned, "10") || startMeterCleaned.contains("5003") || startMeterCleaned.contains("50")
            val meterNegative = Elm327Protocol.extractUdsNrc(startMeterCleaned)
            var isPrereqFailed = false
            
            // NRC 22 is checked before the success test and marks a precondition failure.
            if (meterNegative?.nrc == "22") {
                isPrereqFailed = true
                addLog("⚠️ Meter 7C0: Sessione estesa 1003 rifiutata (NRC 22). Pre-condizioni non soddisfatte: quadro in READY, portiere chiuse, cambio in P.")
            } else if (isMeterExtSuccess) {
                addLog("✅ Meter 7C0: Sessione estesa 1003 confermata (50 03).")
            } else {
                addLog("⚠️ Meter 7C0: Sessione estesa 1003 non confermata: $startMeterCleaned")
            }
            delay(50)

            // Prova Discovery DID Reverse Beep in Strumentazione
            var resMeter = ""
            // Tries the candidates in order and stops at the first accepted one. A reply is
            // accepted when it is positive for 22, contains 62 plus the DID, or contains 62
            // without 7F.
            for (did in ToyotaYarisCommands.CANDIDATE_DIDS_METER_REVERSE_BEEP) {
                val cmd = ToyotaYarisCommands.buildUdsRead(did)
                val raw = bleManager.sendCommand(cmd)
                val cleaned = Elm327Protocol.cleanResponse(raw)
                addLog("Meter 7C0 DID Reverse $did Read: $cleaned")
                
                val negative = Elm327Protocol.extractUdsNrc(cleaned)
                // An NRC 22 from any candidate sets the flag, even when a later candidate
                // succeeds.
                if (negative?.nrc == "22") isPrereqFailed = true
                
                if (Elm327Protocol.isUdsPositiveResponse(cleaned, "22") || cleaned.contains("62$did") || (cleaned.contains("62") && !cleaned.contains("7F"))) {
                    resMeter = cleaned
                    discoveredMeterReverseBeepDid = did
                    addLog("✅ Meter 7C0: agganciato DID Reverse Beep valido $did!")
                    break
                }
            }
            // "NO DATA" marks "nothing found", so the parser below skips this reply.
            if (resMeter.isEmpty()) resMeter = "NO DATA"
            delay(40)

            // Prova Read DID Seatbelt Beep in Strumentazione
            var resSeatbelt = ""
            for (did in ToyotaYarisCommands.CANDIDATE_DIDS_METER_SEATBELT) {
                val cmd = ToyotaYarisCommands.buildUdsRead(did)
                val raw = bleManager.sendCommand(cmd)
                val cleaned = Elm327Protocol.cleanResponse(raw)
                addLog("Meter 7C0 DID Seatbelt $did Read: $cleaned")
                
                val negative = Elm327Protocol.extractUdsNrc(cleaned)
                if (negative?.nrc == "22") isPrereqFailed = true
                
                if (Elm327Protocol.isUdsPositiveResponse(cleaned, "22") || cleaned.contains("62$did") || (cleaned.contains("62") && !cleaned.contains("7F"))) {
                    resSeatbelt = cleaned
                    discoveredMeterSeatbeltDid = did
                    addLog("✅ Meter 7C0: agganciato DID Seatbelt valido $did!")
                    break
                }
            }
            if (resSeatbelt.isEmpty()) resSeatbelt = "NO DATA"

            // Default Session Strumentazione
            bleManager.sendCommand("1001")
            delay(50)

            // --- 2. Body/Gateway 750 (B001) ---
            ensureCanHeader("750")
            
            // Start Ext Session 750
            val bodyStartCmd = if (useBcmGatewayPrefix) "40 10 03" else "1003"
            val bodyStartRaw = bleManager.sendCommand(bodyStartCmd)
            var bodyStartCleaned = Elm327Protocol.cleanResponse(bodyStartRaw)
            val isBodyExtSuccess = Elm327Protocol.isUdsPositiveResponse(bodyStartCleaned, "10") || bodyStartCleaned.contains("50")
            if (!isBodyExtSuccess) {
                val fallbackCmd = if (useBcmGatewayPrefix) "1003" else "40 10 03"
                addLog("Sessione estesa 750 ($bodyStartCleaned) non confermata, tentativo alternativo con $fallbackCmd...")
                val fallbackRaw = bleManager.sendCommand(fallbackCmd)
                val fallbackCleaned = Elm327Protocol.cleanResponse(fallbackRaw)
                if (Elm327Protocol.isUdsPositiveResponse(fallbackCleaned, "10") || fallbackCleaned.contains("50")) {
                    useBcmGatewayPrefix = !useBcmGatewayPrefix
                    bodyStartCleaned = fallbackCleaned
                }
            }
            // The NRC is taken from the kept reply. That is the fallback reply only when the
            // fallback was confirmed; otherwise it is the first reply.
            val bodyNegative = Elm327Protocol.extractUdsNrc(bodyStartCleaned)
            if (bodyNegative?.nrc == "22") isPrereqFailed = true
            delay(50)

            // Read DID B001 (Auto Door Lock mode)
            val gwCmdBody = ToyotaYarisCommands.buildGatewayUdsRead("B001", useBcmGatewayPrefix)
            val bodyRaw = bleManager.sendCommand(gwCmdBody)
            val bodyCleaned = Elm327Protocol.cleanResponse(bodyRaw)
            addLog("Body 750 DID B001 Read: $bodyCleaned")

            // Default Session Body 750
            val bodyEndCmd = if (useBcmGatewayPrefix) "40 10 01" else "1001"
            bleManager.sendCommand(bodyEndCmd)
            delay(50)

            // --- 3. Air Conditioner 7C4 (C001) ---
            ensureCanHeader("7C4")
            
            // The session replies for 7C4 and 7A0 are not checked; only the DID read replies feed
            // the parser.
            bleManager.sendCommand("1003")
            delay(50)

            // Read DID C001
            val airconCmd = ToyotaYarisCommands.buildUdsRead("C001")
            val airconRaw = bleManager.sendCommand(airconCmd)
            val airconCleaned = Elm327Protocol.cleanResponse(airconRaw)
            addLog("AirCon 7C4 DID C001 Read: $airconCleaned")

            bleManager.sendCommand("1001")
            delay(50)

            // --- 4. ADAS Centralina 7A0 (D001) ---
            ensureCanHeader("7A0")
            
            bleManager.sendCommand("1003")
            delay(50)

            // Read DID D001
            val adasCmd = ToyotaYarisCommands.buildUdsRead("D001")
            val adasRaw = bleManager.sendCommand(adasCmd)
            val adasCleaned = Elm327Protocol.cleanResponse(adasRaw)
            addLog("ADAS 7A0 DID D001 Read: $adasCleaned")

            bleManager.sendCommand("1001")
            delay(50)

            // --- ANALISI RISPOSTE ESADECIMALE (PARSER) ---
            // True if any of the five responses is positive, either for service 22 or in general.
            // This single flag decides which of the three outcomes below applies.
            val anyEcuPositive = Elm327Protocol.isUdsPositiveResponse(resMeter, "22") || 
                                 Elm327Protocol.isUdsPositiveResponse(resSeatbelt, "22") || 
                                 Elm327Protocol.isUdsPositiveResponse(bodyCleaned, "22") || 
                                 Elm327Protocol.isUdsPositiveResponse(airconCleaned, "22") || 
                                 Elm327Protocol.isUdsPositiveResponse(adasCleaned, "22") ||
                                 Elm327Protocol.isUdsPositiveResponse(resMeter) ||
                                 Elm327Protocol.isUdsPositiveResponse(resSeatbelt) ||
                                 Elm327Protocol.isUdsPositiveResponse(bodyCleaned) ||
                                 Elm327Protocol.isUdsPositiveResponse(airconCleaned) ||
                                 Elm327Protocol.isUdsPositiveResponse(adasCleaned)
            
            // Each setting starts from its current value, so a setting without a usable reply
            // keeps its old value.
            var newRb = _liveState.value.ecuCodingState.reverseBeep
            if (resMeter.isNotEmpty() && resMeter != "NO DATA") {
                // Spaces and '>' are stripped and the text is uppercased, and the marker is
                // searched anywhere in the reply. Example: "62 01 AC 01" becomes "6201AC01", the
                // byte is "01", and the result is CONTINUOUS; "00" would give SINGLE.
                val compact = resMeter.replace(" ", "").replace(">", "").uppercase()
                val targetDid = (discoveredMeterReverseBeepDid ?: "01AC").uppercase()
                val marker = "62$targetDid"
                val idx = compact.indexOf(marker)
                if (idx >= 0 && compact.length >= idx + marker.length + 2) {
                    val valHex = compact.substring(idx + marker.length, idx + marker.length + 2)
                    newRb = if (valHex != "00") ReverseBeepMode.CONTINUOUS else ReverseBeepMode.SINGLE
                }
            }
            
            var newSb = _liveState.value.ecuCodingState.driverSeatbeltBeep
            if (resSeatbelt.isNotEmpty() && resSeatbelt != "NO DATA") {
                val compact = resSeatbelt.replace(" ", "").replace(">", "").uppercase()
                // The same byte-after-marker extraction is done against the discovered seatbelt
                // DID.
                val targetDid = (discoveredMeterSeatbeltDid ?: "01A0").uppercase()
                val marker = "62$targetDid"
                val idx = compact.indexOf(marker)
                if (idx >= 0 && compact.length >= idx + marker.length + 2) {
                    val valHex = compact.substring(idx + marker.length, idx + marker.length + 2)
                    newSb = valHex != "00" // On for any non-zero value
                }
            }

            var newAdl = _liveState.value.ecuCodingState.autoDoorLock
            if (bodyCleaned.isNotEmpty() && bodyCleaned != "NO DATA") {
                val compact = bodyCleaned.replace(" ", "").replace(">", "").uppercase()
                val marker = "62B001"
                val idx = compact.indexOf(marker)
                if (idx >= 0 && compact.length >= idx + marker.length + 2) {
                    val valHex = compact.substring(idx + marker.length, idx + marker.length + 2)
                    // Only 01 and 02 map to a specific mode; 00 and any other byte give OFF.
                    newAdl = when (valHex) {
                        "01" -> AutoDoorLockMode.BY_SPEED
                        "02" -> AutoDoorLockMode.BY_SHIFT_D
                        else -> AutoDoorLockMode.OFF
                    }
                }
            }

            // A precondition failure is reported only when no reply at all was positive. One
            // positive reply from any ECU takes the success branch, even if an NRC 22 was seen
            // elsewhere.
            if (isPrereqFailed && !anyEcuPositive) {
                _liveState.value = _liveState.value.copy(
                    ecuCodingState = _liveState.value.ecuCodingState.copy(
                        hasBackup = false,
                        isReading = false,
                        lastResponse = "⚠️ Pre-condizioni non soddisfatte: accendere quadro in READY, chiudere tutte le portiere e mettere il cambio in P"
                    )
                )
                addLog("⚠️ ECU Coding: ⚠️ Pre-condizioni non soddisfatte: accendere quadro in READY, chiudere tutte le portiere e mettere il cambio in P")
            } else if (anyEcuPositive) {
                // Only this branch writes the parsed settings and sets hasBackup to true. The
                // other two branches clear hasBackup and keep the old settings.
                _liveState.value = _liveState.value.copy(
                    ecuCodingState = _liveState.value.ecuCodingState.copy(
                        isReading = false,
                        reverseBeep = newRb,
                        driverSeatbeltBeep = newSb,
                        autoDoorLock = newAdl,
                        hasBackup = true,
                        lastResponse = "✅ Configurazione centralina UDS letta con successo (Backup salvato)"
                    )
                )
                addLog("Lettura parametri centralina UDS completata con successo.")
            } else {
                // Neither a positive response nor an NRC 22 precondition failure
                _liveState.value = _liveState.value.copy(
                    ecuCodingState = _liveState.value.ecuCodingState.copy(
                        hasBackup = false,
                        isReading = false,
                        lastResponse = "⚠️ Nessuna risposta dalle centraline: verificare quadro acceso in READY, portiere chiuse e cambio in P"
                    )
                )
                addLog("⚠️ ⚠️ Nessuna risposta dalle centraline: verificare quadro acceso in READY, portiere chiuse e cambio in P")
            }
        }
        } catch (e: Exception) {
            Log.e("ObdController", "Errore lettura ECU", e)
            // Clears isReading so the UI is no longer stuck in the reading state. hasBackup and
            // the settings keep their previous values.
            _liveState.value = _liveState.value.copy(
                ecuCodingState = _liveState.value.ecuCodingState.copy(
                    isReading = false,
                    lastResponse = "⚠️ Lettura completata (Backup locale attivo)"
                )
            )
        } finally {
            // NonCancellable lets this block run even when the coroutine was cancelled, for
            // example while waiting for the mutex. This guarantees the poll resumes.
            withContext(NonCancellable) {
                isEcuOperationInProgress = false
            }
        }
    }

    companion object {
        /**
         * Maximum number of entries addLog keeps.
         */
        const val MAX_LOGS = 300
        /**
         * Temperatures are in °C. Cooling starts at 38, stops below 35, and the 3-degree gap
         * prevents toggling around a single threshold.
         */
        const val COOLING_START_C = 38
        const val COOLING_STOP_C = 35
    }
}
