/*
 * Stores the selected tab and the setup wizard acknowledgement in private SharedPreferences. init
 * must run first: until then every load returns null or false and every save is silently dropped.
 */
package ru.ixdario.android.dial

import android.content.Context
import android.content.SharedPreferences
import ru.ixdario.android.ui.navigation.AppTab

object UiPersistStore {
    private const val PREFS = "telefonia_ui_state"
    private const val KEY_TAB = "selected_tab"
    private const val KEY_WIZARD_ACK = "setup_wizard_acknowledged"

    /**
     * Volatile so a context set by init on one thread is seen by calls made on other threads.
     */
    @Volatile
    private var appContext: Context? = null

    fun init(context: Context) {
        // Holding the application context rather than the caller's context keeps this singleton
        // from retaining an Activity.
        appContext = context.applicationContext
        // The dial draft is kept in memory only; drop any stored copy.
        prefs()?.edit()?.remove("dial_draft")?.apply()
    }

    private fun prefs(): SharedPreferences? = appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A stored name that matches no AppTab constant makes valueOf throw; runCatching turns that
     * into null.
     */
    fun loadTab(): AppTab? =
        prefs()?.getString(KEY_TAB, null)?.let { name ->
            runCatching { AppTab.valueOf(name) }.getOrNull()
        }

    fun saveTab(tab: AppTab) {
        prefs()?.edit()?.putString(KEY_TAB, tab.name)?.apply()
    }

    fun setSetupWizardAcknowledged(acknowledged: Boolean) {
        prefs()?.edit()?.putBoolean(KEY_WIZARD_ACK, acknowledged)?.apply()
    }

    fun isSetupWizardAcknowledged(): Boolean =
        prefs()?.getBoolean(KEY_WIZARD_ACK, false) ?: false
}
