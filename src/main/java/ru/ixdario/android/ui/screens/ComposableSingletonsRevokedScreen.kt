/*
 * Holds a top-level composable lambda that draws one fixed text label in a row.
 */
package ru.ixdario.android.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val lambda_442620694: @Composable RowScope.() -> Unit = {
    Text(text = "Настроить заново")
}
