package ru.ixdario.android.inventory

import kotlinx.serialization.Serializable

/**
 * Значение идентификатора вместе со статусом и источником;
 * [blockedBy] — что мешает получить значение.
 */
@Serializable
data class IdentifierResult(
    val value: String? = null,
    val status: IdentifierStatus,
    val source: String? = null,
    val blockedBy: String? = null,
)
