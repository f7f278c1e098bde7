/*
 * Describes a serializable work profile, mapping snake_case keys through SerialName, and checks
 * its schema version against a supported range.
 */
package ru.ixdario.android.universal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WorkProfile(
    @SerialName("schema_version") val schemaVersion: Int,
    @SerialName("config_version") val configVersion: Int,
    val project: ProjectRef,
    val manager: ManagerRef,
    @SerialName("device_id") val deviceId: String,
    val sip: SipProfile,
    val api: ApiProfile,
    val features: FeatureFlags,
    val localProfileId: String,
) {
    /**
     * The range is inclusive, so with both bounds at 1 only schemaVersion 1 is accepted, while 0
     * or 2 give false.
     */
    val isSupportedSchema: Boolean
        get() = schemaVersion in MIN_SUPPORTED_SCHEMA_VERSION..SUPPORTED_SCHEMA_VERSION
}

const val MIN_SUPPORTED_SCHEMA_VERSION = 1

const val SUPPORTED_SCHEMA_VERSION = 1
