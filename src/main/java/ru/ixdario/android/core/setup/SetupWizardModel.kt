/*
 * Builds the ordered list of setup wizard steps from a SetupStatus snapshot and answers two
 * questions over it: which step is the first still unsatisfied, and whether any verifiable step
 * remains. Each step reads its own field of the status through a function reference, so the list
 * is rebuilt on every call and reflects only the status passed in.
 */
package ru.ixdario.android.core.setup

object SetupWizardModel {

    /** Builds the ordered step list for [status]. The non-verifiable [SetupStepId.XIAOMI_LOCKSCREEN]
     *  step is only added when [SetupStatus.xiaomiOemGuidanceNeeded] is true. */
    fun steps(status: SetupStatus): List<SetupStep> {
        // List order is the order the wizard shows and the order firstPending scans; the list is
        // mutable so the optional step can be appended at the end.
        val steps = mutableListOf(
            SetupStep(
                id = SetupStepId.MICROPHONE,
                title = "Микрофон",
                description = "Нужен для звонков, чтобы собеседник вас слышал.",
                isSatisfied = SetupStatus::microphoneGranted,
                isVerifiable = true,
            ),
            SetupStep(
                id = SetupStepId.NOTIFICATIONS,
                title = "Уведомления",
                description = "Нужны для оповещения о входящем звонке.",
                isSatisfied = SetupStatus::notificationsEnabled,
                isVerifiable = true,
            ),
            SetupStep(
                id = SetupStepId.MANAGE_OWN_CALLS,
                title = "Системные звонки",
                description = "Позволяют приложению управлять собственными вызовами.",
                isSatisfied = SetupStatus::manageOwnCallsGranted,
                isVerifiable = true,
            ),
            SetupStep(
                id = SetupStepId.BATTERY_OPTIMIZATION,
                title = "Работа в фоне",
                description = "Чтобы звонки не прерывались, когда приложение свёрнуто.",
                isSatisfied = SetupStatus::batteryOptimizationDisabled,
                isVerifiable = true,
            ),
            SetupStep(
                id = SetupStepId.FULL_SCREEN_INCOMING,
                title = "Входящие на весь экран",
                description = "Показывать входящий звонок поверх экрана блокировки.",
                isSatisfied = SetupStatus::fullScreenIncomingEnabled,
                isVerifiable = true,
            ),
        )
        if (status.xiaomiOemGuidanceNeeded) {
            // This step reports unsatisfied for every status, since no field of SetupStatus can
            // confirm it; isVerifiable false keeps it out of hasPendingVerifiable.
            steps.add(SetupStep(
                id = SetupStepId.XIAOMI_LOCKSCREEN,
                title = "Показ входящих на заблокированном экране",
                description = "На устройствах Xiaomi дополнительно разрешите «Экран блокировки» и " +
                    "«Открывать новые окна в фоне» в настройках приложения.",
                isSatisfied = { false },
                isVerifiable = false,
            ))
        }
        return steps
    }

    /**
     * Returns null only when every step is satisfied, which cannot happen while the Xiaomi step is
     * present: with all five verifiable steps granted, that step is returned.
     */
    fun firstPending(status: SetupStatus): SetupStep? = steps(status).firstOrNull { !it.isSatisfied(status) }

    /** True if *any* verifiable step is still unsatisfied. Used by [SetupWizardVisibility]
     *  to decide on auto-show; informational steps never count. */
    fun hasPendingVerifiable(status: SetupStatus): Boolean =
        steps(status).any { it.isVerifiable && !it.isSatisfied(status) }
}
