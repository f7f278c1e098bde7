// Часть хоста: запускает заглушку серверов устройства и обновлений (stubs/backend) на этой машине,
// порт 443, имена из hosts-файла JVM; admin() — её команда администратора.
package ru.ixdario.stubs.host;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** Сервер-заглушка stubs/backend/server.py, один на JVM. */
public final class Backend {
    static final File DIR = new File("target/backend");
    static final String STATE = new File(DIR, "state.json").getAbsolutePath();
    private static Process process;

    private Backend() { }

    public static synchronized void start() {
        if (process != null && process.isAlive()) return;
        try {
            process = new ProcessBuilder("python3", "stubs/backend/server.py", "--dir", DIR.getPath(),
                    "--port", "443", "--state", STATE)
                    .redirectErrorStream(true)
                    .redirectOutput(new File(DIR, "server.log"))
                    .start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            for (int i = 0; i < 100; i++) {
                try (Socket s = new Socket()) {
                    s.connect(new InetSocketAddress("127.0.0.1", 443), 200);
                    return;
                } catch (IOException notYet) {
                    if (!process.isAlive()) throw new IllegalStateException("бэкенд не запустился, см. target/backend/server.log");
                    Thread.sleep(100);
                }
            }
            throw new IllegalStateException("бэкенд не открыл порт 443");
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Команда admin.py (issue-code, revoke, publish, show); возвращает её вывод. */
    public static String admin(String... args) {
        try {
            String[] cmd = new String[args.length + 4];
            cmd[0] = "python3";
            cmd[1] = "stubs/backend/admin.py";
            cmd[2] = "--state";
            cmd[3] = STATE;
            System.arraycopy(args, 0, cmd, 4, args.length);
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (p.waitFor() != 0) throw new IllegalStateException("admin " + String.join(" ", args) + ": " + out);
            return out;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
