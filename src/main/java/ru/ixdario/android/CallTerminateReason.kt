/*
 * Enumerates two call-ending reasons, REJECT and HANGUP, carrying no extra data.
 */
package ru.ixdario.android

enum class CallTerminateReason { REJECT, HANGUP }
