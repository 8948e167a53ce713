/*
 * Renders one log line, picked from a list by index, as small monospace text whose colour is
 * chosen from markers found in the line.
 */
package com.elvodex.hvfan.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

import com.elvodex.hvfan.ui.theme.accentCyan
import com.elvodex.hvfan.ui.theme.dangerRed
import com.elvodex.hvfan.ui.theme.successGreen
import com.elvodex.hvfan.ui.theme.warningOrange

class DashboardLogItem(
    private val items: List<String>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // No bounds check is made here, so an index outside items throws
        // IndexOutOfBoundsException.
        val log = items[index]
        Text(
            text = log,
            // Errors first, then traffic direction, then status markers
            color = when {
                // The first matching branch wins, so a line holding both ERR and TX >>> is drawn
                // in dangerRed, not blue.
                log.contains("ERR") || log.contains("fallit") ||
                        log.contains("TIMEOUT") || log.contains("EXCEPTION") -> dangerRed
                log.contains("TX >>>") -> Color(0xFF64B5F6)
                log.contains("RX <<<") -> Color(0xFF81C784)
                log.contains("\u2705") || log.contains("SUCCESS") -> successGreen
                log.contains("\u26a0\ufe0f") -> warningOrange
                else -> accentCyan
            },
            fontSize = 10.sp,
            fontFamily = FontFamily.Monospace,
            lineHeight = 14.sp
        )
    }
}
