/*
 * Builds one DeviceInventory snapshot by having collect() call a private helper per section, each
 * reading fresh values from Build, PackageManager, DevicePolicyManager,
 * SubscriptionManager/TelephonyManager, permission and power state and the SIP runtime. Wi-Fi,
 * Bluetooth, advertising ID, network and capacity sections are delegated to sibling collector
 * objects. Most helpers catch their own exceptions and substitute empty strings, nulls, false or
 * an IdentifierResult status, so one unreadable source does not abort the whole snapshot. The
 * instance holds only the Context and keeps no state between calls, so collect() can be called
 * repeatedly and each call reflects the device at that moment.
 */
package ru.ixdario.android.inventory

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import androidx.core.app.NotificationManagerCompat
import java.security.MessageDigest
import java.time.Instant
import java.util.Locale
import java.util.TimeZone
import ru.ixdario.android.core.ForegroundServiceChecker
import ru.ixdario.android.core.model.ConnectionState
import ru.ixdario.android.core.storage.SipStateStore
import ru.ixdario.android.device.DeviceIdentity
import ru.ixdario.android.sip.SipRuntime
import ru.ixdario.android.universal.ProfileStore

/**
 * Collects the full device inventory into a [DeviceInventory] root object.
 *
 * Raw ANDROID_ID and raw telephony identifiers (phone number, ICCID, IMSI, IMEI, MEID)
 * are not exported; they are reported with a status marker instead.
 */
class DeviceInventoryCollector(private val context: Context) {

    fun collect(): DeviceInventory {
        // Telephony is gathered before the constructor call, so its system-service lookups run
        // before collectedAt is stamped; the remaining sections are then evaluated in the order
        // their named arguments are written.
        val telephony = collectTelephony()

        // Instant.toString yields an ISO-8601 instant in UTC ending in Z, so the timestamp does
        // not depend on the device timezone reported in os.
        return DeviceInventory(
            collectedAt = Instant.now().toString(),

            // Stable identifiers
            deviceId = collectDeviceId(),
            installationId = collectInstallationId(),
            androidId = collectAndroidId(),

            hardware = collectHardware(),
            os = collectOs(),
            app = collectApp(),

            telephony = telephony,

            wifi = collectWifi(),
            bluetooth = collectBluetooth(),
            advertising = collectAdvertisingId(),

            network = collectNetwork(),
            capacity = collectCapacity(),
            permissions = collectPermissions(),
            runtime = collectRuntime(),
        )
    }

    // ── Identifiers ──────────────────────────────────────────────────────────

    /**
     * Device ID from the stored work profile, or an empty string if there is none.
     */
    private fun collectDeviceId(): String {
        // Yields an empty string both when no profile is stored and when the stored profile has a
        // null deviceId, so the two cases cannot be told apart here.
        return ProfileStore.loadProfile(context)?.deviceId ?: ""
    }

    /**
     * This call is not wrapped in try, so an exception from DeviceIdentity propagates out of
     * collect() and no inventory is produced.
     */
    private fun collectInstallationId(): String = DeviceIdentity.get(context)

    /**
     * Returns a PROHIBITED marker — the raw ANDROID_ID is never exported.
     */
    private fun collectAndroidId(): IdentifierResult = IdentifierResult(
        value = null,
        status = IdentifierStatus.PROHIBITED,
        source = "policy: raw ANDROID_ID not exported via inventory",
    )

    // ── Hardware ─────────────────────────────────────────────────────────────

    private fun collectHardware(): HardwareInfo = HardwareInfo(
        manufacturer = Build.MANUFACTURER ?: "",
        brand = Build.BRAND ?: "",
        model = Build.MODEL ?: "",
        device = Build.DEVICE ?: "",
        product = Build.PRODUCT ?: "",
        hardware = Build.HARDWARE ?: "",
        board = Build.BOARD ?: "",
        bootloader = Build.BOOTLOADER ?: "",
        supportedAbis = Build.SUPPORTED_ABIS.toList(),
        is64Bit = is64Bit(),
        cpuCores = cpuCores(),
        serial = collectSerial(),
    )

    private fun is64Bit(): Boolean = try {
        // Any ABI containing "64" counts, e.g. ["arm64-v8a", "armeabi-v7a"] gives true while
        // ["armeabi-v7a", "armeabi"] gives false.
        Build.SUPPORTED_ABIS.any { it.contains("64") }
    } catch (_: Exception) { false }

    private fun cpuCores(): Int? = try {
        // availableProcessors counts processors available to the VM right now, which can be fewer
        // than the physical cores; a non-positive result is reported as null rather than 0.
        val cores = Runtime.getRuntime().availableProcessors()
        if (cores > 0) cores else null
    } catch (_: Exception) { null }

    /**
     * Reads Build.getSerial(); a SecurityException is reported as PLATFORM_RESTRICTED.
     */
    private fun collectSerial(): IdentifierResult {
        // Three outcomes: the serial with AVAILABLE, PLATFORM_RESTRICTED when the platform denies
        // access with a SecurityException, or ERROR for any other failure; only the first carries
        // a value.
        return try {
            val serial = Build.getSerial()
            IdentifierResult(value = serial, status = IdentifierStatus.AVAILABLE, source = "Build.getSerial()")
        } catch (_: SecurityException) {
            IdentifierResult(status = IdentifierStatus.PLATFORM_RESTRICTED, source = "Build.getSerial()")
        } catch (_: Exception) {
            IdentifierResult(status = IdentifierStatus.ERROR, source = "Build.getSerial()")
        }
    }

    // ── OS ───────────────────────────────────────────────────────────────────

    private fun collectOs(): OsInfo {
        // Display metrics come from the context's resources, so width, height and density reflect
        // that context's current configuration.
        val dm = context.resources.displayMetrics
        // RELEASE and SDK_INT are passed through directly, while the other Build strings fall back
        // to an empty string when null.
        return OsInfo(
            platform             = "Android",
            version              = Build.VERSION.RELEASE,
            sdkInt               = Build.VERSION.SDK_INT,
            securityPatch        = Build.VERSION.SECURITY_PATCH ?: "",
            baseOs               = Build.VERSION.BASE_OS ?: "",
            buildId              = Build.ID ?: "",
            fingerprint          = Build.FINGERPRINT ?: "",
            timezone             = TimeZone.getDefault().id,
            screenWidthPx        = dm.widthPixels,
            screenHeightPx       = dm.heightPixels,
            densityDpi           = dm.densityDpi,
            localeLanguage       = Locale.getDefault().language,
            localeCountry        = Locale.getDefault().country,
            buildDisplay         = Build.DISPLAY ?: "",
            buildIncremental     = Build.VERSION.INCREMENTAL ?: "",
            buildType            = Build.TYPE ?: "",
            buildTags            = Build.TAGS ?: "",
        )
    }

    // ── App ──────────────────────────────────────────────────────────────────

    private fun collectApp(): AppInfo {
        val pm = context.packageManager
        val pkg = context.packageName

        // Any failure in the package lookup lands in the catch branch, which keeps packageName and
        // flavor but reports zero or null for every field that needs PackageInfo.
        return try {
            // From API 33 the flags must be wrapped in PackageInfoFlags as a long; earlier
            // releases only have the int overload.
            val pi: PackageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()))
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES)
            }

            // The installer lookup has its own try, so a failure there yields a null installer
            // without discarding the rest of AppInfo; targetSdk and minSdk become 0 when
            // applicationInfo is null, and buildType is the fixed string "release" in both
            // branches.
            AppInfo(
                packageName          = pkg,
                versionName          = pi.versionName ?: "",
                versionCode          = pi.longVersionCode,
                installerPackage     = try { pm.getInstallerPackageName(pkg) } catch (_: Exception) { null },
                firstInstallTime     = pi.firstInstallTime,
                lastUpdateTime       = pi.lastUpdateTime,
                signingSha256        = signingSha256(pi),
                targetSdk            = pi.applicationInfo?.targetSdkVersion ?: 0,
                minSdk               = pi.applicationInfo?.minSdkVersion ?: 0,
                buildFlavor          = buildFlavor(),
                buildType            = "release",
            )
        } catch (_: Exception) {
            // Fallback record: versionCode 0, install and update times null and no signing hash,
            // so consumers should treat 0 and null here as unknown.
            AppInfo(
                packageName          = pkg,
                versionName          = "",
                versionCode          = 0L,
                installerPackage     = null,
                firstInstallTime     = null,
                lastUpdateTime       = null,
                signingSha256        = null,
                targetSdk            = 0,
                minSdk               = 0,
                buildFlavor          = buildFlavor(),
                buildType            = "release",
            )
        }
    }

    /**
     * Hashes only the first entry of apkContentsSigners and returns null when signingInfo is
     * missing, the signer array is empty or hashing throws.
     */
    private fun signingSha256(pi: PackageInfo): String? = try {
        @Suppress("DEPRECATION")
        val signingInfo = pi.signingInfo
        val sigs = signingInfo?.apkContentsSigners ?: return null
        val digest = MessageDigest.getInstance("SHA-256")
        // SHA-256 always produces 32 bytes, which the next line turns into 64 lowercase hex
        // characters.
        val hash = digest.digest(sigs.firstOrNull()?.toByteArray() ?: return null)
        // "%02x" formats a negative Byte as its unsigned value, so -1 becomes "ff" and 10 becomes
        // "0a".
        hash.joinToString("") { "%02x".format(it) }
    } catch (_: Exception) { null }

    // ── Telephony ─────────────────────────────────────────────────────────────

    private fun collectTelephony(): TelephonyInfo {
        // Unlike the slot lookup, this cast and the owner checks are not wrapped in try, so a
        // failure here propagates out of collect().
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        return TelephonyInfo(
            deviceOwner = dpm.isDeviceOwnerApp(context.packageName),
            profileOwner = dpm.isProfileOwnerApp(context.packageName),
            slots = collectSimSlots(),
        )
    }

    /**
     * Returns one SimSlot per active subscription, or a single device-wide slot when the list is
     * empty, null or cannot be read.
     */
    private fun collectSimSlots(): List<SimSlot> {
        return try {
            val sm = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager

            // runCatching turns both an exception and a null list into an empty list, which then
            // selects the device-wide fallback below.
            val subs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                @Suppress("DEPRECATION")
                runCatching { sm.activeSubscriptionInfoList }.getOrNull() ?: emptyList()
            } else {
                @Suppress("DEPRECATION")
                runCatching { sm.activeSubscriptionInfoList }.getOrNull() ?: emptyList()
            }

            // For example, two active subscriptions give two slots with their own indices, and no
            // active subscription gives one slot with slotIndex -1.
            if (subs.isEmpty()) listOf(collectDeviceWideSlot())
            else subs.map { collectSlot(sm, it) }
        } catch (_: SecurityException) {
            // SecurityException and every other exception both end in the same single device-wide
            // slot.
            listOf(collectDeviceWideSlot())
        } catch (_: Exception) {
            listOf(collectDeviceWideSlot())
        }
    }

    private fun collectSlot(sm: SubscriptionManager, info: SubscriptionInfo): SimSlot {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // A valid subscription id yields a TelephonyManager scoped to that subscription, so
        // roaming is read for that SIM; an invalid id falls back to the default manager.
        val tm2 = if (info.subscriptionId != SubscriptionManager.INVALID_SUBSCRIPTION_ID)
            tm.createForSubscriptionId(info.subscriptionId) else tm

        // mcc and mnc are wrapped in runCatching and become null on failure; isEmbedded is read
        // only from API 29 (Q) and is null below it.
        return SimSlot(
            slotIndex      = info.simSlotIndex,
            subscriptionId = info.subscriptionId,
            carrierName    = info.carrierName?.toString(),
            carrierId      = info.carrierId,
            mcc            = runCatching { info.mccString }.getOrNull(),
            mnc            = runCatching { info.mncString }.getOrNull(),
            countryIso     = info.countryIso,
            isEmbedded     = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) info.isEmbedded else null,
            roaming        = tm2.isNetworkRoaming,
            phoneNumber    = collectPhoneNumber(tm2),
            iccid          = collectIccId(tm2),
            subscriberId   = collectSubscriberId(tm2),
            imei           = collectImei(tm2),
            meid           = collectMeid(tm2),
        )
    }

    /**
     * slotIndex -1 and all-null subscription fields mark this as the device-wide entry rather than
     * a real SIM slot; its identifier fields use the same fixed markers as a real slot.
     */
    private fun collectDeviceWideSlot(): SimSlot {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return SimSlot(
            slotIndex         = -1,
            subscriptionId    = null,
            carrierName       = null,
            carrierId         = null,
            mcc               = null,
            mnc               = null,
            countryIso        = null,
            isEmbedded        = null,
            roaming           = null,
            phoneNumber       = collectPhoneNumber(tm),
            iccid             = collectIccId(tm),
            subscriberId      = collectSubscriberId(tm),
            imei              = collectImei(tm),
            meid              = collectMeid(tm),
        )
    }

    /**
     * This and the four helpers below each return a fixed NOT_SUPPORTED result with no value,
     * whichever TelephonyManager is passed, so every slot reports the same identifier markers.
     */
    private fun collectPhoneNumber(tm: TelephonyManager): IdentifierResult =
        IdentifierResult(
            status = IdentifierStatus.NOT_SUPPORTED,
            source = "READ_PHONE_STATE removed",
        )

    private fun collectIccId(tm: TelephonyManager): IdentifierResult =
        IdentifierResult(
            status = IdentifierStatus.NOT_SUPPORTED,
            source = "READ_PHONE_STATE removed",
        )

    private fun collectSubscriberId(tm: TelephonyManager): IdentifierResult =
        IdentifierResult(
            status = IdentifierStatus.NOT_SUPPORTED,
            source = "READ_PHONE_STATE removed",
        )

    private fun collectImei(tm: TelephonyManager): IdentifierResult =
        IdentifierResult(
            status = IdentifierStatus.NOT_SUPPORTED,
            source = "READ_PHONE_STATE removed",
        )

    private fun collectMeid(tm: TelephonyManager): IdentifierResult =
        IdentifierResult(
            status = IdentifierStatus.NOT_SUPPORTED,
            source = "READ_PHONE_STATE removed",
        )

    // ── Wi-Fi ────────────────────────────────────────────────────────────────

    private fun collectWifi(): WifiInfo = WifiCollector.collect(context)

    // ── Bluetooth ─────────────────────────────────────────────────────────────

    private fun collectBluetooth(): BluetoothInfo = BluetoothCollector.collect(context)

    // ── Advertising ID ────────────────────────────────────────────────────────

    private fun collectAdvertisingId(): IdentifierResult = AdvertisingIdCollector.collect(context)

    // ── Network ───────────────────────────────────────────────────────────────

    private fun collectNetwork(): NetworkInfo = NetworkInfoCollector.collect(context)

    // ── Capacity ──────────────────────────────────────────────────────────────

    private fun collectCapacity(): CapacityInfo = CapacityCollector.collect(context)

    /**
     * Fixed flavor string, used by both the success and the fallback AppInfo so the field never
     * differs between them.
     */
    private fun buildFlavor(): String = "standard"

    // ── Permissions ───────────────────────────────────────────────────────────

    private fun collectPermissions(): PermissionsInfo = PermissionsInfo(
        microphone = hasPermission(Manifest.permission.RECORD_AUDIO),
        camera = hasPermission(Manifest.permission.CAMERA),
        notifications = notificationsEnabled(),
        bluetooth = hasBluetoothPermission(),
        batteryOptimizationIgnored = batteryOptimizationIgnored(),
    )

    /**
     * Any exception from the permission check is reported as not granted, so false can mean either
     * denied or unknown.
     */
    private fun hasPermission(permission: String): Boolean = try {
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    } catch (_: Exception) { false }

    /** True if the app is allowed to show notifications (POST_NOTIFICATIONS on API 33+). */
    private fun notificationsEnabled(): Boolean = try {
        // Exceptions map to false, the same value as notifications being disabled.
        NotificationManagerCompat.from(context).areNotificationsEnabled()
    } catch (_: Exception) { false }

    /** BLUETOOTH_CONNECT is only a runtime permission from Android 12 (API 31). */
    private fun hasBluetoothPermission(): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        hasPermission(Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        true  // on older platform the BLUETOOTH manifest permission is enough
    }

    /** True if the app is exempt from battery optimizations. */
    private fun batteryOptimizationIgnored(): Boolean = try {
        (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .isIgnoringBatteryOptimizations(context.packageName)
    } catch (_: Exception) { false }

    // ── Runtime ───────────────────────────────────────────────────────────────

    private fun collectRuntime(): RuntimeInfo = RuntimeInfo(
        sipRegistered = sipRegistered(),
        sipStateChangedAt = sipStateChangedAt(),
        foregroundServiceActive = foregroundServiceActive(),
        appUptimeMs = ProcessStartTracker.appUptimeMs(),
        appStartedAtEpochMs = ProcessStartTracker.appStartedAtEpochMs(),
    )

    private fun sipRegistered(): Boolean = try {
        // true only for REGISTERED; every other connection state, or any exception from
        // SipRuntime.get() or reading its state, gives false.
        SipRuntime.get().state.value == ConnectionState.REGISTERED
    } catch (_: Exception) { false }

    /** Epoch-ms of the last persisted SIP state change, or null if unknown. */
    private fun sipStateChangedAt(): Long? = SipStateStore.lastChangedAt(context)

    /** True if the foreground service is currently running. */
    private fun foregroundServiceActive(): Boolean =
        ForegroundServiceChecker.isRunning(context)
}
