package ru.ixdario.android.universal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Режимы и быстрые действия устройства из claim. */
@Serializable
data class ClaimFeatures(
    @SerialName("incoming_enabled")
    val incomingEnabled: Boolean = true,
    @SerialName("outgoing_enabled")
    val outgoingEnabled: Boolean = true,
    @SerialName("callback_enabled")
    val callbackEnabled: Boolean = true,
    @SerialName("dtmf_enabled")
    val dtmfEnabled: Boolean = true,
)
