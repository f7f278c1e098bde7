/*
 * Lists the outputs that call audio can be routed to.
 */
package ru.ixdario.android.core.model

enum class AudioRoute {
    EARPIECE,
    SPEAKER,
    WIRED_HEADSET,
    BLUETOOTH
}
