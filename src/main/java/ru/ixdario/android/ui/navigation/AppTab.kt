/*
 * Defines the fixed set of top-level tabs, pairing each with a display label and an outlined
 * Material icon.
 */
package ru.ixdario.android.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Dialpad
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order fixes each constant's ordinal and its position in entries and values().
 */
enum class AppTab(val label: String, val icon: ImageVector) {
    HOME("Главная", Icons.Outlined.Home),
    CALLS("Звонки", Icons.Outlined.History),
    DIALER("Набор", Icons.Outlined.Dialpad),
    SETTINGS("Настройки", Icons.Outlined.Settings),
}
