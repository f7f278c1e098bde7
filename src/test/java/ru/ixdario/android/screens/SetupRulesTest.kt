/*
 * Unit tests for the setup wizard rules. SetupWizardModel lists steps for a SetupStatus and finds
 * the first pending one, and SetupWizardVisibility decides whether the wizard opens by itself.
 * FullScreenIncomingPolicy gates the full-screen permission by API level, and OemInfo decides
 * whether the manufacturer-specific last step applies.
 */
package ru.ixdario.android.screens

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.ixdario.android.core.setup.FullScreenIncomingPolicy
import ru.ixdario.android.core.setup.OemInfo
import ru.ixdario.android.core.setup.SetupStatus
import ru.ixdario.android.core.setup.SetupStepId
import ru.ixdario.android.core.setup.SetupWizardModel
import ru.ixdario.android.core.setup.SetupWizardVisibility

/** Правила мастера настройки: шаги, авто-показ, полноэкранные входящие, признаки Xiaomi. */
class SetupRulesTest {
    /**
     * The five leading flags are set while network and SIP registration are false, so every wizard
     * step is satisfied even though allReady is false.
     */
    private val ready = SetupStatus(true, true, true, true, true, networkAvailable = false, sipRegistered = false)

    @Test
    fun wizardStepsAndAutoShow() {
        val xiaomi = ready.copy(xiaomiOemGuidanceNeeded = true)
        // The last SetupStepId appears only when OEM guidance is needed, and in that case it is
        // the only pending step.
        assertEquals(SetupStepId.entries.dropLast(1), SetupWizardModel.steps(ready).map { it.id })
        assertEquals(SetupStepId.entries, SetupWizardModel.steps(xiaomi).map { it.id })
        assertNull(SetupWizardModel.firstPending(ready))
        assertEquals(SetupStepId.XIAOMI_LOCKSCREEN, SetupWizardModel.firstPending(xiaomi)?.id)
        val pending = xiaomi.copy(notificationsEnabled = false, batteryOptimizationDisabled = false)
        // When other steps are also pending, the notifications step comes first.
        assertEquals(SetupStepId.NOTIFICATIONS, SetupWizardModel.firstPending(pending)?.id)

        assertFalse(SetupWizardVisibility.shouldAutoShow(ready, acknowledged = false))
        // Pending OEM guidance alone does not auto-show the wizard. Other pending steps do, until
        // the wizard is acknowledged.
        assertFalse(SetupWizardVisibility.shouldAutoShow(xiaomi, acknowledged = false))
        assertTrue(SetupWizardVisibility.shouldAutoShow(pending, acknowledged = false))
        assertFalse(SetupWizardVisibility.shouldAutoShow(pending, acknowledged = true))
        assertFalse(ready.allReady)
    }

    @Test
    fun fullScreenGrantOnlyFromAndroid14() {
        // Below API 34 the check passes without the grant; from API 34 on, the grant is required.
        assertTrue(FullScreenIncomingPolicy.isSatisfied(33, canUseFullScreenIntent = false))
        assertFalse(FullScreenIncomingPolicy.isSatisfied(34, canUseFullScreenIntent = false))
        assertTrue(FullScreenIncomingPolicy.isSatisfied(35, canUseFullScreenIntent = true))
    }

    @Test
    fun xiaomiFamilyMatchedInAnyField() {
        // A match in any one of the four fields is enough, including a marker inside the last
        // field. All-null input never matches.
        assertTrue(OemInfo.matchesXiaomi("Xiaomi", null, null, null))
        assertTrue(OemInfo.matchesXiaomi(null, "POCO", null, null))
        assertTrue(OemInfo.matchesXiaomi("Google", "google", "x", "google/miui_port/x:14"))
        assertFalse(OemInfo.matchesXiaomi("samsung", "samsung", "a52q", "samsung/a52qnsxx/a52q:14"))
        assertFalse(OemInfo.matchesXiaomi(null, null, null, null))
    }
}
