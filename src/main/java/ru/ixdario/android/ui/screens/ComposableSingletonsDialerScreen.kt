/*
 * Holds the dialer's erase icon as one prebuilt composable, called with a Composer and an Int.
 */
package ru.ixdario.android.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Backspace
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

object ComposableSingletonsDialerScreen {
    /**
     * Wrapped once through composableLambdaInstance with a fixed key and tracked set to false,
     * then exposed as a plain Function2.
     */
    internal val eraseIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -329287095,
        tracked = false,
        block = @Composable {
            // With no size modifier, the icon keeps Icon's default size.
            Icon(
                imageVector = Icons . Outlined . Backspace,
                contentDescription = "Стереть",
            )
        },
    ) as Function2<Composer, Int, Unit>
}
