package ru.ixdario.android

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.junit.rules.TestRule
import org.robolectric.util.ReflectionHelpers
import org.robolectric.Shadows.shadowOf
import ru.ixdario.android.core.SipForegroundService
import ru.ixdario.android.universal.ApiEndpointResolver
import ru.ixdario.android.universal.EnrollmentManager
import ru.ixdario.android.universal.EnrollmentResult
import ru.ixdario.android.universal.WorkProfile
import ru.ixdario.stubs.host.Backend
import ru.ixdario.stubs.host.Host
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/** Общие шаги тестов: приложение, удалённая сторона SIP-заглушки, вход по коду с сервера-заглушки. */
object TestSupport {
    val app: TelefoniaApp get() = ApplicationProvider.getApplicationContext()

    /** Robolectric даёт каждому тесту новое Application, а фабрика AndroidViewModel хранит первое:
     *  сброс до запуска активности, как при новом процессе. */
    fun resetViewModelFactory() =
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)

    /** Правило (order = 0) со сбросом [resetViewModelFactory]. */
    val freshViewModels: TestRule = object : ExternalResource() {
        override fun before() = resetViewModelFactory()
    }

    /** Команда удалённой стороне SIP-заглушки (incoming, answer, hangup, refuse-register, status). */
    fun remote(command: String): String {
        val port = System.getProperty("telefonia.sip.controlPort").toInt()
        DatagramSocket().use { socket ->
            socket.soTimeout = 3000
            val data = command.toByteArray()
            socket.send(DatagramPacket(data, data.size, InetAddress.getLoopbackAddress(), port))
            val buffer = ByteArray(2048)
            val reply = DatagramPacket(buffer, buffer.size)
            socket.receive(reply)
            return String(buffer, 0, reply.length).trim()
        }
    }

    /** Поле строки status удалённой стороны, например "digits" или "muted". */
    fun engineStatus(field: String): String =
        remote("status").split(" ").first { it.startsWith("$field=") }.substringAfter("=")

    /** Код входа, выданный сервером-заглушкой (аргументы admin.py issue-code). */
    fun issueCode(vararg options: String): String = Backend.admin("issue-code", *options).lines().last().trim()

    /** Вход по коду через EnrollmentManager и регистрация SIP, как делает приложение после входа
     *  (служба SIP, которую запускает MainActivity, поднимается хостом). */
    fun enroll(vararg options: String): WorkProfile {
        SipForegroundService.start(app)
        Host.runServices()
        val result = runBlocking { EnrollmentManager(app).enroll(ApiEndpointResolver.PRODUCTION_API_BASE, issueCode(*options)) }
        assertTrue("вход не удался: $result", result is EnrollmentResult.Success)
        val profile = (result as EnrollmentResult.Success).profile
        app.registerProfile(profile)
        return profile
    }

    /** Ждёт условия, прокручивая главный поток (события движка и сети приходят с других потоков). */
    fun waitFor(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            assertTrue("не дождались: $what", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }
}
