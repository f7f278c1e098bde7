package ru.ixdario.android.universal

sealed class HeartbeatResult {
    /**
     * Successful heartbeat. Carries the server's config version and app
     * release information (`latestAppVersionCode`, `releaseGeneration`,
     * `mandatoryUpdate`).
     */
    data class Ok(
        val configVersion: Int?,
        val latestAppVersionCode: Int? = null,
        val mandatoryUpdate: Boolean? = null,
        val releaseGeneration: Int? = null,
        /**
         * ISO country code used for dialing. Null when the server did not send it.
         */
        val dialingCountryIso: String? = null,
    ) : HeartbeatResult()

    /** Device access has been revoked. */
    object Revoked : HeartbeatResult()

    /** Authentication failed. */
    data class AuthFailed(val reason: String) : HeartbeatResult()

    /** Network failure. */
    data class NetworkError(val reason: String) : HeartbeatResult()

    /** Error reported by the server. */
    data class ServerError(val reason: String) : HeartbeatResult()
}
