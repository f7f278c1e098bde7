/*
 * Classifies a call as incoming, outgoing or missed.
 */
package ru.ixdario.android.core.model

enum class CallDirection {
    INCOMING,
    OUTGOING,
    MISSED
}
