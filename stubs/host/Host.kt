// Часть хоста (устройства), которую Robolectric не делает сам: создаёт службы, которые приложение
// запускает (Robolectric их только записывает), доставляет системные широковещательные сообщения,
// читает тексты экрана и рисует его в PNG.
package ru.ixdario.stubs.host

import android.app.Application
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File

/** Хост для приложения под Robolectric. */
object Host {
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var servicesOf: Application? = null

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Создаёт и запускает записанные службы; останавливает те, что приложение остановило. */
    fun runServices() {
        // Robolectric даёт каждому тесту новое приложение: службы прежнего к нему не относятся.
        if (servicesOf !== app) {
            services.clear()
            servicesOf = app
        }
        val shadow = shadowOf(app)
        while (true) {
            val intent = shadow.nextStartedService ?: break
            val name = intent.component?.className ?: continue
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(name) as Class<out Service>
            val controller = services.getOrPut(name) { Robolectric.buildService(type, intent).create() }
            controller.withIntent(intent).startCommand(0, services.size)
        }
        while (true) {
            val intent = shadow.nextStoppedService ?: break
            services.remove(intent.component?.className)?.destroy()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Запущена ли служба хостом и ещё не остановлена. */
    fun isRunning(service: Class<out Service>): Boolean = servicesOf === app && services.containsKey(service.name)

    /** Доставляет широковещательное сообщение, как система (загрузка, гарнитура). */
    fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Все тексты экрана Compose по порядку. */
    fun texts(rule: ComposeTestRule): List<String> =
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    /** Рисует окно активности в PNG (нужен @GraphicsMode(NATIVE)). */
    fun snapshot(activity: android.app.Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
