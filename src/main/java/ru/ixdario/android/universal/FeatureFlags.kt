package ru.ixdario.android.universal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Флаги доступности функций; по умолчанию все включены. */
@Serializable
data class FeatureFlags(
    @SerialName("incoming_enabled")
    val incomingEnabled: Boolean = true,
    @SerialName("outgoing_enabled")
    val outgoingEnabled: Boolean = true,
    @SerialName("callback_enabled")
    val callbackEnabled: Boolean = true,
    @SerialName("dtmf_enabled")
    val dtmfEnabled: Boolean = true,
) {
    companion object {
        /** Все функции включены. */
        val ALL_ENABLED = FeatureFlags()
    }
}
