/*
 * Exception type that carries only a message, for failures raised during provisioning.
 */
package ru.ixdario.android.provisioning

class ProvisioningException(message: String): Exception(message)
