package com.elvodex.hvfan.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elvodex.hvfan.ui.theme.accentCyan
import com.elvodex.hvfan.ui.theme.successGreen
import com.elvodex.hvfan.ui.theme.typography

// Shared composable lambdas of the device picker sheet.
internal object DevicePickerSheetContent {
    // Refresh icon of the device list.
    internal val refreshIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "Ricarica",
            tint = accentCyan
        )
    }

    // Badge shown for paired devices.
    internal val bondedBadge: @Composable () -> Unit = {
        Text(
            text = "ASSOCIATO",
            modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
            color = successGreen,
            style = typography.labelSmall
        )
    }
}
