/*
 * Runs provisioning on the IO dispatcher, saves the returned SIP password through SecretStore, and
 * reports the outcome as a ProvisionResult instead of throwing; clear removes that stored
 * password.
 */
package ru.ixdario.android.provisioning

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.ixdario.android.core.storage.SecretStore

class ProvisioningManager(
    private val context: Context,
    private val provisioningApi: ProvisioningApi,
) {
    suspend fun provision(token: String): ProvisionResult = withContext(Dispatchers.IO) {
        try {
            val response = provisioningApi.provision(token)
            // If storing the password throws, the general catch below turns it into a Failure.
            SecretStore.storeSipPassword(context, response.sipPassword.toCharArray())
            ProvisionResult.Success(response)
        } catch (e: ProvisioningException) {
            ProvisionResult.Failure(e.message ?: "provision error")
        } catch (e: Exception) {
            Log.e("ProvisioningManager", "provision error", e)
            ProvisionResult.Failure(e.message ?: "network error")
        }
    }

    fun clear() {
        SecretStore.clearSipPassword(context)
    }
}
