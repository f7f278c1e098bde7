// Часть хоста: запускает заглушку серверов устройства и обновлений (stubs/backend) на этой машине,
// порт 443, имена из hosts-файла JVM; admin() — её команда администратора.
package ru.ixdario.stubs.host

import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/** Сервер-заглушка stubs/backend/server.py, один на JVM (или уже запущенный на этой машине). */
object Backend {
    private val dir = File("target/backend")
    private val state = File(dir, "state.json").absolutePath
    private var process: Process? = null

    @JvmStatic
    @Synchronized
    fun start() {
        if (isUp()) return
        val started = ProcessBuilder("python3", "stubs/backend/server.py", "--dir", dir.path, "--port", "443", "--state", state)
            .redirectErrorStream(true)
            .redirectOutput(File(dir, "server.log"))
            .start()
        process = started
        Runtime.getRuntime().addShutdownHook(Thread { started.destroy() })
        repeat(100) {
            if (isUp()) return
            check(started.isAlive) { "бэкенд не запустился, см. target/backend/server.log" }
            Thread.sleep(100)
        }
        error("бэкенд не открыл порт 443")
    }

    private fun isUp(): Boolean = try {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", 443), 200) }
        true
    } catch (e: IOException) {
        false
    }

    /** Команда admin.py (issue-code, revoke, publish, show); возвращает её вывод. */
    @JvmStatic
    fun admin(vararg args: String): String {
        val p = ProcessBuilder(listOf("python3", "stubs/backend/admin.py", "--state", state) + args)
            .redirectErrorStream(true)
            .start()
        val out = p.inputStream.readBytes().toString(Charsets.UTF_8).trim()
        check(p.waitFor() == 0) { "admin ${args.joinToString(" ")}: $out" }
        return out
    }
}
