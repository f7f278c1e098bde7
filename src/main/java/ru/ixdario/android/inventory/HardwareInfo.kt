package ru.ixdario.android.inventory

import kotlinx.serialization.Serializable

/** Сведения о железе устройства (android.os.Build и процессор). */
@Serializable
data class HardwareInfo(
    val manufacturer: String,
    val brand: String,
    val model: String,
    val device: String,
    val product: String,
    val hardware: String,
    val board: String,
    val bootloader: String,
    val supportedAbis: List<String>,
    val is64Bit: Boolean,
    val cpuCores: Int?,
    val serial: IdentifierResult,
)
