package ru.ixdario.android.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

object `ComposableSingletons$MandatoryUpdateScreenKt` {
    /**
     * The only button label on this screen. The text is fixed, so one untracked instance serves
     * every recomposition.
     */
    internal val `lambda$_242563851`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -242563851,
        tracked = false,
        block = @Composable { it: RowScope ->
            Text(text = "Обновить")
        },
    ) as Function3<RowScope, Composer, Int, Unit>
}
