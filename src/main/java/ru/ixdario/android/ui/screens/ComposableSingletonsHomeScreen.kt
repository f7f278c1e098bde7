/*
 * Holds the home screen's two icon-and-text row contents, one for calling and one for history,
 * each created once and shared.
 */
package ru.ixdario.android.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsHomeScreen {
    /**
     * Shows the icon, an 8 dp gap, then "Позвонить" (call); the icon has no content description,
     * so accessibility reads only the text.
     */
    internal val callButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons . Outlined . Call,
            contentDescription = null,
        )
        Spacer(modifier = Modifier.size(8.dp))
        Text(text = "Позвонить")
    }

    /**
     * Uses the same layout as the call content, with the history icon and the text "История"
     * (history).
     */
    internal val historyButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons . Outlined . History,
            contentDescription = null,
        )
        Spacer(modifier = Modifier.size(8.dp))
        Text(text = "История")
    }
}
