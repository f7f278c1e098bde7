/*
 * An explicit status always wins; otherwise a set answer time gives COMPLETED, else MISSED.
 */
package ru.ixdario.android.data.history

object CallFinalStatus {
    fun resolve(answeredAt: Long?, explicitStatus: String?): String =
        explicitStatus ?: if (answeredAt != null) "COMPLETED" else "MISSED"
}
