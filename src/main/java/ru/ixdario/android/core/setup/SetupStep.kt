/*
 * Describes one setup step, whose completion isSatisfied judges from a SetupStatus.
 */
package ru.ixdario.android.core.setup

data class SetupStep(
    val id: SetupStepId,
    val title: String,
    val description: String,
    val isSatisfied: (SetupStatus) -> Boolean,
    val isVerifiable: Boolean
)
