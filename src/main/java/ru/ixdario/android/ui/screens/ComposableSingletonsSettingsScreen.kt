/*
 * Holds top-level composable lambdas, each drawing one fixed Text label as row content, such as a
 * button slot. Being top-level values, each is built once and shared by every caller.
 */
package ru.ixdario.android.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.ixdario.android.ui.theme.ErrorRed

internal val lambda_1660247729: @Composable RowScope.() -> Unit = {
    Text(text = "Проверить настройку")
}

/**
 * This is the only lambda here that sets a text color, using the theme's ErrorRed instead of the
 * default.
 */
internal val lambda_1255302094: @Composable RowScope.() -> Unit = {
    Text(
        text = "Сбросить рабочий профиль",
        color = ErrorRed,
    )
}

internal val lambda_928506778: @Composable RowScope.() -> Unit = {
    Text(text = "Установить обновление")
}

internal val allowLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Разрешить")
}

/**
 * This and the five lambdas after it draw identical text but are separate objects.
 */
internal val lambda_1344079173: @Composable RowScope.() -> Unit = {
    Text(text = "Обновить ПО")
}

internal val lambda_214726165: @Composable RowScope.() -> Unit = {
    Text(text = "Обновить ПО")
}

internal val lambda_1422676319: @Composable RowScope.() -> Unit = {
    Text(text = "Обновить ПО")
}

internal val lambda_869009852: @Composable RowScope.() -> Unit = {
    Text(text = "Обновить ПО")
}

internal val lambda_184779547: @Composable RowScope.() -> Unit = {
    Text(text = "Обновить ПО")
}

internal val lambda_630014596: @Composable RowScope.() -> Unit = {
    Text(text = "Обновить ПО")
}
