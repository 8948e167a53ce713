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

// The blocks of `ComposableSingletons$DashboardScreenKt`: the static content of one control each.

/** A Function3 block: counts as arity 3 alone and hands on to the compiler-made [content]. */
internal open class RowContentBlock(private val content: @Composable RowScope.() -> Unit) :
    Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) =
        content.uncheckedCast<Function3<RowScope, Composer, Int, Unit>>()(scope, composer, changed)
}

@Composable
private fun ControlLabel(text: String, color: Color = textPrimary) =
    Text(text = text, color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold)

// Fan level down.
internal class `ComposableSingletons$DashboardScreenKt$1` {
    companion object {
        val INSTANCE: @Composable () -> Unit = { Icon(Icons.Default.Remove, "Livello -", tint = accentCyan) }
    }
}

// Fan level up.
internal class `ComposableSingletons$DashboardScreenKt$7` {
    companion object {
        val INSTANCE: @Composable () -> Unit = { Icon(Icons.Default.Add, "Livello +", tint = accentCyan) }
    }
}

// Fan not forced: force it.
internal class `ComposableSingletons$DashboardScreenKt$4` : RowContentBlock({ ControlLabel("FORZA VENTOLA") }) {
    companion object { val INSTANCE = `ComposableSingletons$DashboardScreenKt$4`() }
}

// Fan forced: release it.
internal class `ComposableSingletons$DashboardScreenKt$5` : RowContentBlock({ ControlLabel("RILASCIA VENTOLA", dangerRed) }) {
    companion object { val INSTANCE = `ComposableSingletons$DashboardScreenKt$5`() }
}

// Auto cooling off: turn it on.
internal class `ComposableSingletons$DashboardScreenKt$6` : RowContentBlock({ ControlLabel("ATTIVA AUTO COOLING") }) {
    companion object { val INSTANCE = `ComposableSingletons$DashboardScreenKt$6`() }
}

// Auto cooling on: turn it off.
internal class `ComposableSingletons$DashboardScreenKt$10` : RowContentBlock({ ControlLabel("DISATTIVA AUTO COOLING", warningOrange) }) {
    companion object { val INSTANCE = `ComposableSingletons$DashboardScreenKt$10`() }
}

// ECU customizations: read.
internal class `ComposableSingletons$DashboardScreenKt$11` : RowContentBlock({ ControlLabel("LEGGI CONFIGURAZIONE ECU") }) {
    companion object { val INSTANCE = `ComposableSingletons$DashboardScreenKt$11`() }
}

// ECU customizations: reading.
internal class `ComposableSingletons$DashboardScreenKt$2` : RowContentBlock({ ControlLabel("LETTURA IN CORSO...", warningOrange) }) {
    companion object { val INSTANCE = `ComposableSingletons$DashboardScreenKt$2`() }
}

// No adapter connected: connect one.
internal class `ComposableSingletons$DashboardScreenKt$3` : RowContentBlock({
    Icon(Icons.Default.Bluetooth, null, Modifier.size(16.dp), accentCyan)
    Spacer(modifier = Modifier.width(6.dp))
    ControlLabel("CONNETTI OBD")
}) {
    companion object { val INSTANCE = `ComposableSingletons$DashboardScreenKt$3`() }
}
