package ru.ixdario.android.inventory

import android.content.Context

/**
 * Advertising ID (GAID) — слот для идентификатора; SDK не подключён.
 */
object AdvertisingIdCollector {

    fun collect(@Suppress("UNUSED_PARAMETER") context: Context): IdentifierResult {
        // Не подключаем SDK — возвращаем NOT_SUPPORTED.
        return IdentifierResult(
            value = null,
            status = IdentifierStatus.NOT_SUPPORTED,
            blockedBy = "advertising_id (GAID SDK not linked)",
        )
    }
}
