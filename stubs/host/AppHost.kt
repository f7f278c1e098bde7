// Запуск приложения на хосте Robolectric (команда запуска из README): открывает MainActivity, как
// лаунчер, поднимает службы, печатает тексты показанного экрана и пишет его PNG в target/screen.png.
package ru.ixdario.stubs.host

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.ixdario.android.MainActivity
import java.io.File

/** Запуск приложения (не тест: surefire берёт его только по -Dtest=AppHost). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        Host.runServices()
        rule.waitForIdle()
        println("=== Экран приложения ===")
        Host.texts(rule).forEach { println(it) }
        val png = File("target/screen.png").absoluteFile
        Host.snapshot(rule.activity, png)
        println("=== PNG: $png ===")
    }
}
