/*
 * Keeps the enter-code screen's fixed labels as object properties: two lambdas with a RowScope
 * receiver, and one wrapped text "Код" (code) called with a Composer and an Int.
 */
package ru.ixdario.android.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

object ComposableSingletonsEnterCodeScreen {
    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Назад")
    }

    internal val connectLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Подключить")
    }

    /**
     * Built the same way as the dialer's erase icon, with a fixed key and tracked false, and typed
     * as Function2 with no RowScope receiver.
     */
    internal val codeLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 1454843736,
        tracked = false,
        block = @Composable {
            Text(text = "Код")
        },
    ) as Function2<Composer, Int, Unit>
}
