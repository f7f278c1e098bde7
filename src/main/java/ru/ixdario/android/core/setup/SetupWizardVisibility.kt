package ru.ixdario.android.core.setup

object SetupWizardVisibility {

    /**
     * Auto-show rule for the setup wizard: the wizard was never acknowledged AND at least
     * one verifiable step is still incomplete.
     */
    fun shouldAutoShow(status: SetupStatus, acknowledged: Boolean): Boolean {
        if (acknowledged) return false
        return SetupWizardModel.hasPendingVerifiable(status)
    }
}
