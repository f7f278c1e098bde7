package ru.ixdario.android.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsMandatoryUpdateScreen {
    /**
     * The only button label on this screen. The text is fixed, so one untracked instance serves
     * every recomposition.
     */
    // Обычная лямбда: компилятор Compose сам делает её одним неотслеживаемым экземпляром;
    // явное приведение ComposableLambdaImpl к Function3 падает в рантайме (проверка арности).
    internal val updateLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Обновить")
    }
}
