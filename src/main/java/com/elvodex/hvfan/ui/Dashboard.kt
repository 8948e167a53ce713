/*
 * Renders the controller's liveState as one screen: a connection bar, then either the device
 * picker or the tab row with the selected tab's body, and a fixed log list at the bottom. Each
 * recomposition reads one ObdLiveState snapshot. The buttons only call controller methods, and
 * their effects come back as a new snapshot. Button contents are the shared objects from
 * DashboardButtonContent, and new log lines trigger scrollLogsToEnd.
 */
package com.elvodex.hvfan.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvodex.hvfan.ble.BleConnectionState
import com.elvodex.hvfan.obd.ObdController
import com.elvodex.hvfan.obd.ObdLiveState
import com.elvodex.hvfan.ui.theme.accentCyan
import com.elvodex.hvfan.ui.theme.darkBackground
import com.elvodex.hvfan.ui.theme.successGreen
import com.elvodex.hvfan.ui.theme.textPrimary
import com.elvodex.hvfan.ui.theme.warningOrange

/** The dashboard: connection bar, the three tabs and the selected tab's body, the log. */
@Composable
fun DashboardScreen(controller: ObdController) {
    // Each new ObdLiveState recomposes everything below that reads state.
    val state by controller.liveState.collectAsState()
    // Held by remember only, so the tab resets to GR_COCKPIT when the activity is recreated.
    val selectedTab = remember { mutableStateOf(DashboardTab.GR_COCKPIT) }
    var showPicker by remember { mutableStateOf(false) }
    val logListState = rememberLazyListState()
    // Keyed on the line count: an added line restarts the effect, but a replaced list of the same
    // length does not.
    LaunchedEffect(state.logs.size) { scrollLogsToEnd(state, logListState) }
    // Only CONNECTED counts, so CONNECTING and DISCOVERING_SERVICES show orange and hide the
    // disconnect button.
    val connected = state.connectionState == BleConnectionState.CONNECTED
    Column(
        Modifier.fillMaxSize().background(darkBackground).padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Shows the enum name, for example "OBD: DISCOVERING_SERVICES".
            Text(
                "OBD: ${state.connectionState}",
                Modifier.weight(1f),
                color = if (connected) successGreen else warningOrange,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            // The same button opens and closes the picker. connectAdapter is a plain Function3, so
            // uncheckedCast fits it to the slot's composable type; changeAdapter already has that
            // type.
            OutlinedButton(
                onClick = { showPicker = !showPicker },
                content = if (connected) DashboardButtonContent.changeAdapter else DashboardButtonContent.connectAdapter.uncheckedCast()
            )
            // Shown only when connected, and disconnects through the controller.
            if (connected) OutlinedButton(onClick = controller::disconnect, content = DashboardButtonContent.disconnect)
        }
        // weight(1f) gives this area the height left over by the bar and the 150 dp log.
        Column(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (showPicker) {
                // The picker replaces the tabs, and the lambda passed to it sets showPicker to
                // false.
                DevicePicker(controller.bleManager) { showPicker = false }
            } else {
                Box(Modifier.fillMaxWidth().height(40.dp)) { DashboardTabs(selectedTab) }
                // Only the body scrolls; the bar and the log stay in place.
                Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    when (selectedTab.value) {
                        DashboardTab.GR_COCKPIT -> CockpitBody(state)
                        DashboardTab.FAN_CONTROL -> FanBody(state, controller)
                        DashboardTab.ECU_CODING -> EcuBody(state, controller)
                    }
                }
            }
        }
        // One read of the logs: the list's count, keys and lines must come from the same state.
        val logs = state.logs
        // Shares logListState with the LaunchedEffect above.
        LazyColumn(Modifier.fillMaxWidth().height(150.dp), state = logListState) {
            items(
                count = logs.size,
                key = DashboardItemKey({ it }, logs.indices.toList()),
                contentType = DashboardItemContentType(DashboardItemKeyNone(), logs)
            ) { DashboardLogItem(logs)(this, it) }
        }
    }
}

@Composable
private fun ValueRow(label: String, value: String, color: Color = textPrimary) = Row {
    Text(label, Modifier.weight(1f), color = textPrimary.copy(alpha = 0.7f), fontSize = 12.sp)
    Text(value, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
}

/**
 * Forcing wins over auto, and auto counts only while actively cooling, so enabled but idle shows
 * CENTRALINA.
 */
private fun fanMode(state: ObdLiveState) = when {
    state.isManualFanForced -> "FORZATA"
    state.autoCoolingStatus.isEnabled && state.autoCoolingStatus.isActivelyCooling -> "AUTO"
    else -> "CENTRALINA"
}

@Composable
private fun CockpitBody(state: ObdLiveState) {
    val auto = state.autoCoolingStatus
    val mode = fanMode(state)
    // Coloured by ECU communication, not by the link, so CONNECTED with no ECU answer still shows
    // orange.
    ValueRow("Connessione", state.connectionState.name, if (state.hasEcuCommunication) successGreen else warningOrange)
    ValueRow("Bus CAN", if (state.hasEcuCommunication) "AGGANCIATO" else "NON AGGANCIATO")
    // Null shows "--", and 34 shows "34 °C".
    ValueRow("Temperatura batteria HV", state.batteryTemperature?.let { "$it °C" } ?: "--", accentCyan)
    ValueRow("Modalità ventola", mode)
    // Follows the mode string: FORZATA shows manualFanTargetLevel, AUTO shows targetSpeed and
    // CENTRALINA shows "--".
    ValueRow(
        "Livello ventola",
        when (mode) {
            "FORZATA" -> "${state.manualFanTargetLevel}"
            "AUTO" -> "${auto.targetSpeed}"
            else -> "--"
        }
    )
    ValueRow("Auto cooling", if (!auto.isEnabled) "OFF" else if (auto.isActivelyCooling) "ON - RAFFREDDAMENTO" else "ON")
}

@Composable
private fun ColumnScope.FanBody(state: ObdLiveState, controller: ObdController) {
    ValueRow("Modalità ventola", fanMode(state))
    Row(Modifier.align(Alignment.CenterHorizontally), verticalAlignment = Alignment.CenterVertically) {
        // Passes the current forced flag, so only the level changes. No bound is applied here, so
        // at level 1 this asks for 0.
        IconButton(
            onClick = { controller.setManualFan(state.isManualFanForced, state.manualFanTargetLevel - 1) },
            content = DashboardButtonContent.fanLevelDown.uncheckedCast()
        )
        Text("LIVELLO ${state.manualFanTargetLevel}", color = textPrimary, fontWeight = FontWeight.Bold)
        IconButton(
            onClick = { controller.setManualFan(state.isManualFanForced, state.manualFanTargetLevel + 1) },
            content = DashboardButtonContent.fanLevelUp.uncheckedCast()
        )
    }
    // Called with only the new flag.
    Button(
        onClick = { controller.setManualFan(!state.isManualFanForced) },
        modifier = Modifier.fillMaxWidth(),
        content = (if (state.isManualFanForced) DashboardButtonContent.releaseFan else DashboardButtonContent.forceFan).uncheckedCast()
    )
    // Flips auto cooling from the value in the current snapshot.
    Button(
        onClick = { controller.setAutoCooling(!state.autoCoolingStatus.isEnabled) },
        modifier = Modifier.fillMaxWidth(),
        content = (
            if (state.autoCoolingStatus.isEnabled) DashboardButtonContent.disableAutoCooling else DashboardButtonContent.enableAutoCooling
        ).uncheckedCast()
    )
}

@Composable
private fun EcuBody(state: ObdLiveState, controller: ObdController) {
    val ecu = state.ecuCodingState
    // Disabled while a read runs, so this button cannot start a second one.
    Button(
        onClick = controller::launchReadEcuCustomizations,
        modifier = Modifier.fillMaxWidth(),
        enabled = !ecu.isReading,
        content = (if (ecu.isReading) DashboardButtonContent.readingEcu else DashboardButtonContent.readEcu).uncheckedCast()
    )
    ValueRow("Cicalino retromarcia", ecu.reverseBeep.name)
    ValueRow("Cicalino cintura guidatore", if (ecu.driverSeatbeltBeep) "ON" else "OFF")
    ValueRow("Chiusura automatica porte", ecu.autoDoorLock.name)
    // Green once a backup is saved, orange otherwise.
    ValueRow("Backup", if (ecu.hasBackup) "SALVATO" else "ASSENTE", if (ecu.hasBackup) successGreen else warningOrange)
    Text(ecu.lastResponse, color = accentCyan, fontSize = 12.sp)
}
