package ru.ixdario.android.sip

/**
 * Одна пара «хост + порт + транспорт» для регистрации и отображения в UI.
 * Используется в [TransportFallbackPolicy] для основного и резервного адреса.
 *
 * [port] — как в [TransportFallbackPolicy]: 5061 и 443.
 */
data class SipTransportEndpoint(
    val host: String,
    val port: Int,
    val transport: String
) {
    /** Порт опускается, если он 0 или стандартный 5060. */
    val hostPort: String get() = if (port == 0 || port == 5060) host else "$host:$port"
}
