/*
 * Stores the incoming-call decline and accept icons as shared row contents, both drawn at 32 dp.
 */
package ru.ixdario.android.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.CallEnd
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsIncomingCallScreen {
    /**
     * Shows the end-call icon, described as "Отклонить" (decline) for accessibility.
     */
    internal val declineIcon: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons . Outlined . CallEnd,
            contentDescription = "Отклонить",
            modifier = Modifier.size(32.dp),
        )
    }

    /**
     * Shows the call icon, described as "Принять" (accept); it differs from the decline content
     * only in its icon and description.
     */
    internal val acceptIcon: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons . Outlined . Call,
            contentDescription = "Принять",
            modifier = Modifier.size(32.dp),
        )
    }
}
