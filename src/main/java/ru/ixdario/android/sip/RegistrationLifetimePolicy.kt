package ru.ixdario.android.sip

/**
 * Политика жизни REGISTER: запрашиваемый срок **5 минут** и продление
 * через [REFRESH_RWAIT_PERCENT]% этого срока — до истечения.
 */
object RegistrationLifetimePolicy {
    const val REQUESTED_EXPIRES_SEC = 300

    /** Доля срока регистрации (в %), после которой выполняется refresh. */
    const val REFRESH_RWAIT_PERCENT = 90

    /** Окно refresh относительно истечения TTL (для логов / тестов). */
    fun refreshIntervalSeconds(expiresSec: Int): Int =
        expiresSec * REFRESH_RWAIT_PERCENT / 100

    /** True — refresh до hard-expiry. */
    fun refreshesBeforeHardExpiry(expiresSec: Int): Boolean =
        refreshIntervalSeconds(expiresSec) < expiresSec

    fun safetyBufferSeconds(expiresSec: Int): Int =
        expiresSec - refreshIntervalSeconds(expiresSec)

    fun isProductionLifetime(expiresSec: Int): Boolean =
        expiresSec == REQUESTED_EXPIRES_SEC
}
