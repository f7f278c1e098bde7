@file:JvmName("WorkProfileKt")

package ru.ixdario.android.universal

/**
 * Keep at or below SUPPORTED_SCHEMA_VERSION, or no schema passes isSupportedSchema.
 */
const val MIN_SUPPORTED_SCHEMA_VERSION = 1

const val SUPPORTED_SCHEMA_VERSION = 1
