/*
 * Draws three equal-width tab buttons in a row and writes the tapped tab into the shared
 * MutableState. Each button compares the state's current value with its own tab to decide whether
 * it is selected. A selected button gets a dark fill and a coloured border, while the others stay
 * transparent. Because the state is read during composition, a tap recomposes the row and moves
 * the highlight to the new tab. The cockpit tab uses grRedPrimary for its border, while the other
 * two use accentCyan.
 */
package com.elvodex.hvfan.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.elvodex.hvfan.ui.theme.accentCyan
import com.elvodex.hvfan.ui.theme.darkBackground
import com.elvodex.hvfan.ui.theme.grRedPrimary

@Composable
fun DashboardTabs(selectedTab: MutableState<DashboardTab>) {
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        val isCockpit = selectedTab.value == DashboardTab.GR_COCKPIT
        Surface(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .clip(RoundedCornerShape(4.dp))
                .clickable { selectedTab.value = DashboardTab.GR_COCKPIT }
                .then(
                    if (isCockpit) Modifier.border(
                        BorderStroke(1.dp, grRedPrimary),
                        RoundedCornerShape(4.dp)
                    ) else Modifier
                ),
            shape = RoundedCornerShape(4.dp),
            color = if (isCockpit) darkBackground else Color.Transparent
        ) { cockpitTabContent(isCockpit) }

        // Same pattern as the cockpit tab, differing only in the tab value, content and border
        // colour.
        val isFan = selectedTab.value == DashboardTab.FAN_CONTROL
        Surface(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .clip(RoundedCornerShape(4.dp))
                .clickable { selectedTab.value = DashboardTab.FAN_CONTROL }
                .then(
                    if (isFan) Modifier.border(
                        BorderStroke(1.dp, accentCyan),
                        RoundedCornerShape(4.dp)
                    ) else Modifier
                ),
            shape = RoundedCornerShape(4.dp),
            color = if (isFan) darkBackground else Color.Transparent
        ) { fanTabContent(isFan) }

        val isEcu = selectedTab.value == DashboardTab.ECU_CODING
        Surface(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .clip(RoundedCornerShape(4.dp))
                .clickable { selectedTab.value = DashboardTab.ECU_CODING }
                .then(
                    if (isEcu) Modifier.border(
                        BorderStroke(1.dp, accentCyan),
                        RoundedCornerShape(4.dp)
                    ) else Modifier
                ),
            shape = RoundedCornerShape(4.dp),
            color = if (isEcu) darkBackground else Color.Transparent
        ) { ecuTabContent(isEcu) }
    }
}
