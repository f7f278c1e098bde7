/*
 * Stores the end-call icon content as one object property, created once and reused by any screen
 * that passes it to a Row-based slot.
 */
package ru.ixdario.android.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CallEnd
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsActiveCallScreen {
    /**
     * Draws the icon at 36 dp, with "Завершить" (end) as its description for accessibility.
     */
    internal val endCallIcon: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons . Outlined . CallEnd,
            contentDescription = "Завершить",
            modifier = Modifier.size(36.dp),
        )
    }
}
