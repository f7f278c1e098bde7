/*
 * Outcome of ApkVerificationPolicy.verify: Valid carries the accepted version code, and Invalid
 * names the first failed check.
 */
package ru.ixdario.android.update

sealed class ApkVerificationResult {
    data class Valid(val versionCode: Int) : ApkVerificationResult()
    data class Invalid(val reason: Reason) : ApkVerificationResult()

    enum class Reason {
        SHA_MISMATCH,
        PACKAGE_MISMATCH,
        VERSION_MISMATCH,
        VERSION_NOT_NEWER,
        SIZE_MISMATCH,
        SIGNING_MISMATCH,
    }
}
