/*
 * Provides the calls header as a single shared lambda that a lazy list can pass to an item slot.
 */
package ru.ixdario.android.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsCallsScreen {
    /**
     * Shows the title in headlineMedium, then an 8 dp spacer that adds room below it within the
     * same item.
     */
    internal val headerItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Звонки",
            style = MaterialTheme.typography.headlineMedium,
        )
        Spacer(modifier = Modifier.height(8.dp))
    }
}
