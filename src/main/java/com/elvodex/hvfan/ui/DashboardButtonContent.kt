/*
 * Holds the contents the dashboard hands to Button, OutlinedButton and IconButton slots, each
 * created once and shared. Most wrap a block from DashboardControls in composableLambdaInstance
 * and cast the result to the raw function Compose calls. Icon slots get Function2<Composer, Int,
 * Unit>, and button rows get Function3 with RowScope first. changeAdapter and disconnect are
 * ordinary composable lambdas instead. The dashboard picks between pairs of these by state.
 */
package com.elvodex.hvfan.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvodex.hvfan.ui.theme.accentCyan
import com.elvodex.hvfan.ui.theme.dangerRed
import com.elvodex.hvfan.ui.theme.textPrimary

// Shared composable lambdas of the dashboard screen.
@Suppress("UNCHECKED_CAST")
internal object DashboardButtonContent {
    /**
     * Each instance is built once and shared, so callers get the same lambda object on every
     * recomposition. The Int is its group key and must stay unique within this object; false
     * creates it untracked.
     */
    internal val fanLevelDown: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -741304104,
            false,
            FanLevelDownIcon.INSTANCE
        ) as Function2<Composer, Int, Unit>

    /**
     * Row content receives RowScope as its first argument, hence Function3 where the plain slots
     * (fanLevelDown, fanLevelUp) use Function2.
     */
    internal val forceFan: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1358731647,
            false,
            ForceFanLabel.INSTANCE
        ).uncheckedCast()

    /**
     * The cast is unchecked, so a block whose shape differs from the declared function type fails
     * only when it is invoked, not here.
     */
    internal val releaseFan: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1852005590,
            false,
            ReleaseFanLabel.INSTANCE
        ).uncheckedCast()

    /**
     * Paired with disableAutoCooling: FanBody shows this one while auto cooling is off. Both have
     * the Function3 shape, so either fits the same Button slot.
     */
    internal val enableAutoCooling: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -572518263,
            false,
            EnableAutoCoolingLabel.INSTANCE
        ).uncheckedCast()

    /**
     * Cast with as, like fanLevelDown, because an IconButton slot takes no RowScope.
     */
    internal val fanLevelUp: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            1179761654,
            false,
            FanLevelUpIcon.INSTANCE
        ) as Function2<Composer, Int, Unit>

    // Content of the "change OBD adapter" button.
    internal val changeAdapter: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Bluetooth, null, Modifier.size(16.dp), accentCyan)
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = "CAMBIA OBD",
            color = textPrimary,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }

    // Content of the "disconnect" button.
    internal val disconnect: @Composable RowScope.() -> Unit = {
        Text(
            text = "DISCONNETTI",
            color = dangerRed,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Shown while auto cooling is on, with an orange label.
     */
    internal val disableAutoCooling: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1745077040,
            false,
            DisableAutoCoolingLabel.INSTANCE
        ).uncheckedCast()

    /**
     * Shown when no read is running; EcuBody swaps it for readingEcu while isReading is true.
     */
    internal val readEcu: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            856818782,
            false,
            ReadEcuLabel.INSTANCE
        ).uncheckedCast()

    /**
     * Goes on the disabled button during a read, so the label changes without allowing a second
     * read.
     */
    internal val readingEcu: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1656329963,
            false,
            ReadingEcuLabel.INSTANCE
        ).uncheckedCast()

    /**
     * The disconnected content of the OutlinedButton that shows changeAdapter once connected.
     * Because it goes through composableLambdaInstance, Dashboard casts it to the slot type.
     */
    internal val connectAdapter: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            868330838,
            false,
            ConnectAdapterLabel.INSTANCE
        ).uncheckedCast()
}

/**
 * A generic cast compiles to a plain checkcast: `as Function3<…>` would check the arity, and a
 * ComposableLambda counts as arity 2, so it would throw when this object loads.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> Any.uncheckedCast(): T = this as T
