/*
 * Names the three states of a call: ringing, active, ended.
 */
package ru.ixdario.android.core.model

enum class CallState {
    RINGING,
    ACTIVE,
    ENDED
}
