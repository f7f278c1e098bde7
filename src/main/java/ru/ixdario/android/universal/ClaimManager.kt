/*
 * Holds an id and a display name read from the key display_name; neither has a default, so
 * decoding needs both keys.
 */
package ru.ixdario.android.universal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ClaimManager(
    val id: String,
    @SerialName("display_name")
    val displayName: String,
)
