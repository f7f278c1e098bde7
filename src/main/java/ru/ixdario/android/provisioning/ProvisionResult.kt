/*
 * Wraps a provisioning attempt as either the received config or an error message.
 */
package ru.ixdario.android.provisioning

sealed class ProvisionResult {
    data class Success(val config: ProvisionResponse) : ProvisionResult()
    data class Failure(val message: String) : ProvisionResult()
}
