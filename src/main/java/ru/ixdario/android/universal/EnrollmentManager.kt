/*
 * Connects the device to a work profile in one of two ways: a server claim keyed by an install
 * token, or a SIP setup entered locally. enroll gathers device identity and hardware info into a
 * ClaimRequest, sends it through EnrollmentClient and checks the schema version. It then writes
 * the SIP password and device credential to SecretStore and saves a WorkProfile through
 * ProfileStore. Both paths run on the IO dispatcher and turn any caught exception into a Failure
 * carrying a message, so callers only branch on EnrollmentResult. reset clears the same stores
 * that enroll writes.
 */
package ru.ixdario.android.universal

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.ixdario.android.core.storage.SecretStore
import ru.ixdario.android.data.history.CallHistoryRepository
import ru.ixdario.android.device.DeviceIdentity
import ru.ixdario.android.device.DeviceInfoCollector

/** Выполняет claim по токену и сохраняет рабочий профиль. */
class EnrollmentManager(
    private val context: Context,
    private val client: EnrollmentClient = EnrollmentClient(),
) {
    private val tag = "EnrollmentManager"

    suspend fun enroll(baseUrl: String, token: String): EnrollmentResult = withContext(Dispatchers.IO) {
        try {
            val deviceId = DeviceIdentity.get(context)
            // A blank stable id is sent as null rather than as a blank string.
            val stableDeviceId = normalizeStableDeviceId(DeviceIdentity.stableDeviceId(context))
            val info = DeviceInfoCollector.collect(context)
            // Blank device info fields become null, sdkInt is passed as is, and the version values
            // and flavor are fixed in every request.
            val request = ClaimRequest(
                installToken = token,
                deviceId = deviceId,
                stableDeviceId = stableDeviceId,
                appVersion = "26.8.10",
                versionName = "26.8.10",
                platform = "android",
                manufacturer = info.manufacturer.ifBlank { null },
                brand = info.brand.ifBlank { null },
                model = info.model.ifBlank { null },
                device = info.device.ifBlank { null },
                product = info.product.ifBlank { null },
                androidRelease = info.osVersion.ifBlank { null },
                sdkInt = info.sdkInt,
                versionCode = 109L,
                flavor = "standard",
            )
            val response = client.claim(baseUrl, request)
            // A response newer than SUPPORTED_SCHEMA_VERSION is rejected before any secret or
            // profile is written, so the stored profile is left untouched. An equal or older
            // version is accepted.
            if (response.schemaVersion > SUPPORTED_SCHEMA_VERSION) {
                return@withContext EnrollmentResult.Failure(
                    EnrollmentErrorMapper.message(EnrollmentError.UnsupportedSchema),
                )
            }
            // Secrets go to SecretStore as char arrays and are kept apart from the WorkProfile
            // that ProfileStore saves.
            SecretStore.storeSipPassword(context, response.sip.secret.toCharArray())
            SecretStore.storeDeviceCredential(context, response.deviceCredential.toCharArray())
            // При смене рабочего профиля старый журнал звонков стираем.
            if (ProfileStore.hasProfile(context)) {
                // The check runs before the new profile is saved below, so history is cleared only
                // if a profile was already stored when enroll started.
                CallHistoryRepository.get(context).clearAll()
            }

            // localProfileId joins the project and manager ids with a colon, so project "p1" and
            // manager "m7" give "p1:m7".
            val profile = WorkProfile(
                schemaVersion = response.schemaVersion,
                configVersion = response.configVersion,
                project = ProjectRef(response.project.id, response.project.displayName),
                manager = ManagerRef(response.manager.id, response.manager.displayName),
                deviceId = response.deviceId,
                sip = SipProfile(
                    server = response.sip.server,
                    port = response.sip.port,
                    transport = response.sip.transport,
                    username = response.sip.username,
                    authUsername = response.sip.authUsername,
                    outboundProxy = response.sip.outboundProxy,
                    registrationInterval = response.sip.registrationInterval,
                    keepalive = response.sip.keepalive,
                    codecs = response.sip.codecs,
                    dtmf = response.sip.dtmf,
                    tls = response.sip.tls,
                    srtp = response.sip.srtp,
                    dialingCountryIso = response.sip.dialingCountryIso,
                ),
                api = ApiProfile(
                    heartbeatEndpoint = response.api.heartbeatEndpoint,
                    configEndpoint = response.api.configEndpoint,
                ),
                features = FeatureFlags(
                    incomingEnabled = response.features.incomingEnabled,
                    outgoingEnabled = response.features.outgoingEnabled,
                    callbackEnabled = response.features.callbackEnabled,
                    dtmfEnabled = response.features.dtmfEnabled,
                ),
                localProfileId = "${response.project.id}:${response.manager.id}",
            )
            ProfileStore.saveProfile(context, profile)
            EnrollmentResult.Success(profile)
        } catch (e: Exception) {
            Log.e(tag, "enroll failed", e)
            // classify passes the current connectivity state to the mapper together with the
            // exception, so the same exception can map to a different message depending on whether
            // the device is online.
            EnrollmentResult.Failure(EnrollmentErrorMapper.message(classify(e)))
        }
    }

    /** Сброс рабочего профиля, секретов и журнала звонков. */
    suspend fun reset(): Unit = withContext(Dispatchers.IO) {
        ProfileStore.clear(context)
        SecretStore.clearSipPassword(context)
        SecretStore.clearDeviceCredential(context)
        CallHistoryRepository.get(context).clearAll()
    }

    /**
     * Ручная настройка SIP: данные предоставляет пользователь,
     * сервер при этом не используется.
     */
    suspend fun setupManual(sip: SipProfile, password: String): EnrollmentResult =
        withContext(Dispatchers.IO) {
            try {
                // Only the SIP password is stored; no device credential is written and the api
                // endpoints stay blank.
                SecretStore.storeSipPassword(context, password.toCharArray())
                // Project, manager and localProfileId all use the fixed id "manual". Unlike
                // enroll, this path does not clear the call history when it replaces an existing
                // profile.
                val profile = WorkProfile(
                    schemaVersion = SUPPORTED_SCHEMA_VERSION,
                    configVersion = 1,
                    project = ProjectRef("manual", "Ручная настройка"),
                    manager = ManagerRef("manual", "Локальный профиль"),
                    deviceId = DeviceIdentity.get(context),
                    sip = sip,
                    api = ApiProfile("", ""),
                    features = FeatureFlags.ALL_ENABLED,
                    localProfileId = "manual",
                )
                ProfileStore.saveProfile(context, profile)
                EnrollmentResult.Success(profile)
            } catch (e: Exception) {
                Log.e(tag, "manual setup failed", e)
                // Every failure here maps to Unknown, with no connectivity check.
                EnrollmentResult.Failure(EnrollmentErrorMapper.message(EnrollmentError.Unknown))
            }
        }

    private fun classify(e: Exception): EnrollmentError = EnrollmentErrorMapper.fromThrowable(
        e,
        offline = !isOnline(),
    )

    /**
     * Returns true only when an active network reports internet capability. No active network,
     * missing capabilities or any exception during the lookup all yield false.
     */
    private fun isOnline(): Boolean = runCatching {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }.getOrDefault(false)

    companion object {
        // Maps a blank id to null and returns any other value unchanged, including its surrounding
        // spaces.
        fun normalizeStableDeviceId(raw: String): String? =
            raw.takeIf { it.isNotBlank() }
    }
}
