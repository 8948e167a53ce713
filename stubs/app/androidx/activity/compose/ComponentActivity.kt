// Stand-in for androidx.activity.compose.setContent, which no reachable registry serves: it
// keeps the content on the stand-in ComponentActivity.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    // The library's setContent builds a ComposeView and sets it as the content view; here the
    // lambda is only stored.
    this.content = content
}
