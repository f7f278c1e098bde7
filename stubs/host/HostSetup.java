// Часть хоста (устройства), которого нет под Robolectric: до запуска приложения ставит
// заглушку системного хранилища ключей и запускает заглушку серверов. Подключается к surefire как RunListener.
package ru.ixdario.stubs.host;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;
import ru.ixdario.stubs.keystore.AndroidKeyStoreProvider;

/** Перед первым тестом: провайдер "AndroidKeyStore" и сервер stubs/backend. */
public class HostSetup extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        AndroidKeyStoreProvider.install();
        Backend.start();
    }
}
