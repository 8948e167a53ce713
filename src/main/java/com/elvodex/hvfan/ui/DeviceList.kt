/*
 * Draws the OBD adapter picker. It collects BleManager's device list as Compose state and starts a
 * scan once when the picker is first composed. Each device is listed with its name, address and
 * signal strength, plus a badge when it is bonded. Tapping a row asks BleManager to connect to
 * that device and then calls onClose, so the caller decides how the sheet goes away. The refresh
 * button and the badge reuse lambdas from DevicePickerSheetContent.
 */
package com.elvodex.hvfan.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elvodex.hvfan.ble.BleManager
import com.elvodex.hvfan.ui.theme.accentCyan
import com.elvodex.hvfan.ui.theme.darkBackground
import com.elvodex.hvfan.ui.theme.successGreen
import com.elvodex.hvfan.ui.theme.textPrimary
import com.elvodex.hvfan.ui.theme.typography

/** The device picker sheet: scans on opening; picking a device connects it and closes the sheet. */
@Composable
internal fun DevicePicker(bleManager: BleManager, onClose: () -> Unit) {
    // Recomposes whenever BleManager publishes a new list, so results from the opening scan or a
    // later refresh appear without any further call.
    val devices by bleManager.devices.collectAsState()
    // Keyed on Unit, so the scan runs once each time the picker enters composition, not on every
    // recomposition; closing and reopening the picker scans again.
    LaunchedEffect(Unit) { bleManager.scan() }
    Surface(color = darkBackground, shape = RoundedCornerShape(8.dp), border = BorderStroke(1.dp, accentCyan)) {
        Column(Modifier.padding(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("ADATTATORI OBD", Modifier.weight(1f), color = textPrimary, fontWeight = FontWeight.Bold)
                IconButton(onClick = bleManager::scan, content = DevicePickerSheetContent.refreshIcon)
            }
            LazyColumn {
                // Rows follow the list's own order, which BleManagerTest shows is bonded devices
                // first, then stronger signal. The address is the key, so a row keeps its identity
                // across updates; Compose requires unique keys, so two entries with one address
                // would fail. A row tap connects first and closes second.
                items(devices, key = { it.address }) { device ->
                    Row(
                        Modifier.fillMaxWidth().clickable { bleManager.connect(device); onClose() }.padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(device.name, color = textPrimary, fontWeight = FontWeight.Bold)
                            Text("${device.address}  ${device.rssi} dBm", color = accentCyan, style = typography.labelSmall)
                        }
                        // Only bonded devices get the badge; DashboardTest looks for its text to
                        // prove a bonded car was found.
                        if (device.isBonded) Surface(
                            shape = RoundedCornerShape(4.dp),
                            color = Color.Transparent,
                            border = BorderStroke(1.dp, successGreen),
                            content = DevicePickerSheetContent.bondedBadge
                        )
                    }
                }
            }
        }
    }
}
