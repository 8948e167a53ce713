/*
 * Defines the fixed contents behind DashboardButtonContent: two icon lambdas for the fan level
 * buttons and one RowContentBlock subclass per labelled button, each reached through a single
 * INSTANCE. A RowContentBlock is itself a Function3<RowScope, Composer, Int, Unit>. Its invoke
 * forwards to the lambda given to its constructor, so it can stand wherever Compose calls row
 * content. Every label goes through ControlLabel for one 11 sp bold style, each with its own
 * colour.
 */
package com.elvodex.hvfan.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvodex.hvfan.ui.theme.accentCyan
import com.elvodex.hvfan.ui.theme.dangerRed
import com.elvodex.hvfan.ui.theme.textPrimary
import com.elvodex.hvfan.ui.theme.warningOrange

// The blocks of DashboardButtonContent: the static content of one control each.

/** A Function3 block: counts as arity 3 alone and hands on to the compiler-made [content]. */
internal open class RowContentBlock(private val content: @Composable RowScope.() -> Unit) :
    Function3<RowScope, Composer, Int, Unit> {
    /**
     * Passes the caller's scope, composer and change flags on unchanged.
     */
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) =
        content.uncheckedCast<Function3<RowScope, Composer, Int, Unit>>()(scope, composer, changed)
}

/**
 * The default colour is textPrimary; only the red and orange labels pass one.
 */
@Composable
private fun ControlLabel(text: String, color: Color = textPrimary) =
    Text(text = text, color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold)

// Fan level down.
internal class FanLevelDownIcon {
    companion object {
        /**
         * A plain composable lambda rather than a RowContentBlock, since its slot takes no
         * RowScope. The description names the button for screen readers.
         */
        val INSTANCE: @Composable () -> Unit = { Icon(Icons.Default.Remove, "Livello -", tint = accentCyan) }
    }
}

// Fan level up.
internal class FanLevelUpIcon {
    companion object {
        val INSTANCE: @Composable () -> Unit = { Icon(Icons.Default.Add, "Livello +", tint = accentCyan) }
    }
}

// Fan not forced: force it.
internal class ForceFanLabel : RowContentBlock({ ControlLabel("FORZA VENTOLA") }) {
    // One shared instance, so DashboardButtonContent always wraps the same object.
    companion object { val INSTANCE = ForceFanLabel() }
}

// Fan forced: release it.
internal class ReleaseFanLabel : RowContentBlock({ ControlLabel("RILASCIA VENTOLA", dangerRed) }) {
    // Red, like the disconnect button.
    companion object { val INSTANCE = ReleaseFanLabel() }
}

// Auto cooling off: turn it on.
internal class EnableAutoCoolingLabel : RowContentBlock({ ControlLabel("ATTIVA AUTO COOLING") }) {
    companion object { val INSTANCE = EnableAutoCoolingLabel() }
}

// Auto cooling on: turn it off.
internal class DisableAutoCoolingLabel : RowContentBlock({ ControlLabel("DISATTIVA AUTO COOLING", warningOrange) }) {
    companion object { val INSTANCE = DisableAutoCoolingLabel() }
}

// ECU customizations: read.
internal class ReadEcuLabel : RowContentBlock({ ControlLabel("LEGGI CONFIGURAZIONE ECU") }) {
    companion object { val INSTANCE = ReadEcuLabel() }
}

// ECU customizations: reading.
internal class ReadingEcuLabel : RowContentBlock({ ControlLabel("LETTURA IN CORSO...", warningOrange) }) {
    companion object { val INSTANCE = ReadingEcuLabel() }
}

// No adapter connected: connect one.
internal class ConnectAdapterLabel : RowContentBlock({
    /**
     * Uses the same 16 dp icon and 6 dp gap as changeAdapter, so the button keeps its layout once
     * connected.
     */
    Icon(Icons.Default.Bluetooth, null, Modifier.size(16.dp), accentCyan)
    Spacer(modifier = Modifier.width(6.dp))
    ControlLabel("CONNETTI OBD")
}) {
    companion object { val INSTANCE = ConnectAdapterLabel() }
}
