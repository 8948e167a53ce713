/*
 * Lists the dashboard's three tabs and a label composable for each. A label fills its box,
 * centred; it is bold and fully opaque when selected, and half-transparent with normal weight
 * otherwise.
 */
package com.elvodex.hvfan.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.elvodex.hvfan.ui.theme.textPrimary

/**
 * Dashboard switches on this enum to pick the tab body, so a new entry needs a branch there and a
 * label here.
 */
enum class DashboardTab { GR_COCKPIT, FAN_CONTROL, ECU_CODING }

@Composable
internal fun cockpitTabContent(selected: Boolean) = TabLabel("GR COCKPIT", selected)

@Composable
internal fun fanTabContent(selected: Boolean) = TabLabel("VENTOLA HV", selected)

@Composable
internal fun ecuTabContent(selected: Boolean) = TabLabel("ECU CODING", selected)

@Composable
private fun TabLabel(text: String, selected: Boolean) = Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
    Text(
        text = text,
        color = if (selected) textPrimary else textPrimary.copy(alpha = 0.5f),
        fontSize = 11.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
    )
}
