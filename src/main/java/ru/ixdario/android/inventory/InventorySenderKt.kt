@file:JvmName("InventorySenderKt")

package ru.ixdario.android.inventory

fun stableInventoryHash(inventory: DeviceInventory): String {
    val hardware = inventory.hardware
    val os = inventory.os
    val app = inventory.app
    val key = listOf(
        hardware.manufacturer, hardware.brand, hardware.model, hardware.device, hardware.product, hardware.hardware,
        os.buildId, os.fingerprint, os.sdkInt.toString(),
        app.packageName, app.versionName, app.versionCode.toString(),
        app.signingSha256 ?: "",
    ).joinToString("|")
    // Лёгкий воспроизводимый hash без crypto-зависимостей —
    // мы просто хотим знать «изменилось ли».
    return key.hashCode().toString()
}
