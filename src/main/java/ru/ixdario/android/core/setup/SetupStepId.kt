package ru.ixdario.android.core.setup

/**
 * Identifiers for each onboarding step shown in the setup wizard.
 */
enum class SetupStepId {
    MICROPHONE,
    NOTIFICATIONS,
    MANAGE_OWN_CALLS,
    BATTERY_OPTIMIZATION,
    FULL_SCREEN_INCOMING,
    XIAOMI_LOCKSCREEN,
}
