// Stand-in for androidx.activity.ComponentActivity, which no reachable registry serves: an
// Activity that keeps the content that setContent hands it, for a Compose host to show.
package androidx.activity

import androidx.compose.runtime.Composable

open class ComponentActivity : android.app.Activity() {
    /**
     * The library class has no such property and shows its content; this activity only keeps the
     * lambda and displays nothing.
     */
    var content: (@Composable () -> Unit)? = null
}
