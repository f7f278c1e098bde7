/*
 * Builds the full URLs for device heartbeat and config calls and picks the API base. Both endpoint
 * methods get their base from resolveBase, which uses the production base whenever a WorkProfile
 * is passed and the caller's debug base otherwise. They then pass that profile's optional endpoint
 * string to joinEndpoint, which falls back to a built-in default path. No state is kept, so calls
 * can come in any order.
 */
package ru.ixdario.android.universal

import java.net.URI

object ApiEndpointResolver {

    const val PRODUCTION_API_BASE = "https://connect.voip-service.example"
    const val PRODUCTION_DOWNLOAD_URL = "https://voip-service.example"

    fun resolveBase(profile: WorkProfile?, debugBase: String): String {
        return if (profile != null) PRODUCTION_API_BASE else debugBase
    }

    fun heartbeatEndpoint(profile: WorkProfile?, debugBase: String): String {
        return joinEndpoint(
            base = resolveBase(profile = profile, debugBase = debugBase),
            path = profile?.api?.heartbeatEndpoint?.trim(),
            defaultPath = "/api/v1/devices/heartbeat"
        )
    }

    fun configEndpoint(profile: WorkProfile?, debugBase: String): String {
        return joinEndpoint(
            base = resolveBase(profile = profile, debugBase = debugBase),
            path = profile?.api?.configEndpoint?.trim(),
            defaultPath = "/api/v1/devices/config"
        )
    }

    fun enrollmentBase(debugBase: String): String {
        return enrollmentBase(debugBase, false)
    }

    /**
     * The one-argument overload above passes false, so it always yields the production base and
     * ignores the debug base it was given.
     */
    fun enrollmentBase(debugBase: String, isDebug: Boolean): String {
        return if (isDebug) debugBase else PRODUCTION_API_BASE
    }

    fun debugBase(): String {
        return PRODUCTION_API_BASE
    }

    fun isTrustedProductionUrl(url: String): Boolean {
        // A string that URI cannot parse returns false instead of throwing; a relative URL has no
        // scheme and fails the https check.
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        if (uri.scheme != "https") return false
        return (uri.host ?: "") == URI(PRODUCTION_API_BASE).host
    }

    // An absolute https URL on the production host replaces the base; any other absolute URL falls back to
    // the default path. Otherwise the path (or the default) is appended to the base.
    private fun joinEndpoint(base: String, path: String?, defaultPath: String): String {
        val normalizedBase = base.trimEnd('/')
        val cleanPath = path?.trim().orEmpty()
        // A path that URI cannot parse is treated as relative and appended as typed.
        if (runCatching { URI(cleanPath).isAbsolute }.getOrDefault(false)) {
            if (isTrustedProductionUrl(cleanPath)) {
                return cleanPath
            }
            return "$normalizedBase/${defaultPath.removePrefix("/")}"
        }
        val normalizedPath = cleanPath.removePrefix("/")
        val resolvedPath = normalizedPath.ifBlank { defaultPath.removePrefix("/") }
        return "$normalizedBase/$resolvedPath"
    }
}
