/*
 * Holds one SIM slot's subscription and carrier details as a kotlinx-serializable record, with the
 * five identifiers typed as IdentifierResult.
 */
package ru.ixdario.android.inventory

import kotlinx.serialization.Serializable

/**
 * The generated serializer needs every property type, including IdentifierResult, to be
 * serializable too.
 */
@Serializable
data class SimSlot(
    val slotIndex: Int,
    val subscriptionId: Int?,
    val carrierName: String?,
    val carrierId: Int?,
    val mcc: String?,
    val mnc: String?,
    val countryIso: String?,
    val isEmbedded: Boolean?,
    val roaming: Boolean?,
    val phoneNumber: IdentifierResult,
    val iccid: IdentifierResult,
    val subscriberId: IdentifierResult,
    val imei: IdentifierResult,
    val meid: IdentifierResult,
)
