/*
 * Abstracts the call that exchanges a token for a provisioning reply.
 */
package ru.ixdario.android.provisioning

interface ProvisioningApi {
    suspend fun provision(token: String): ProvisionResponse
}
