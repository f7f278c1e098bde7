package ru.ixdario.android.inventory

import kotlinx.serialization.Serializable

/** Почему идентификатор есть или почему его нет. */
@Serializable
enum class IdentifierStatus {
    AVAILABLE,
    PLACEHOLDER,
    NOT_PRESENT,
    NOT_SUPPORTED,
    PERMISSION_DENIED,
    PLATFORM_RESTRICTED,
    PROHIBITED,
    ERROR,
}
