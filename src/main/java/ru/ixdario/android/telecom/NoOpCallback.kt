/*
 * Used where a suspend () -> Unit is required but no action is wanted.
 */
package ru.ixdario.android.telecom

// No-op callback.
internal class NoOpCallback : suspend () -> Unit {
    override suspend fun invoke() {}
}
