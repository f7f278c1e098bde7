/*
 * Holds main-screen state: a call-history stream, an onboarding flag and an enrollment error
 * message. The flag starts true only when neither a stored profile nor a provisioned SIP config
 * exists. enroll and setupManual share one outcome path: success clears the flag and the message,
 * then hands the new WorkProfile to the caller; failure only sets the message. resetProfile forces
 * the flag back to true, and refreshOnboarding recomputes it from storage.
 */
package ru.ixdario.android.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.ixdario.android.core.storage.SipConfigStore
import ru.ixdario.android.data.history.CallHistoryEntry
import ru.ixdario.android.data.history.CallHistoryRepository
import ru.ixdario.android.universal.EnrollmentManager
import ru.ixdario.android.universal.EnrollmentResult
import ru.ixdario.android.universal.ProfileStore
import ru.ixdario.android.universal.SipProfile
import ru.ixdario.android.universal.WorkProfile

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = CallHistoryRepository.get(application)
    private val enrollmentManager = EnrollmentManager(application)

    /**
     * Collection continues for 5 seconds after the last subscriber leaves, so a short gap such as
     * a configuration change does not restart it; observers see an empty list until the repository
     * first emits.
     */
    val callHistory: StateFlow<List<CallHistoryEntry>> = repository.observeHistory()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Read once at construction, so later storage changes show up only through refreshOnboarding,
     * enrollment or reset.
     */
    private val _needsOnboarding = MutableStateFlow(
        !ProfileStore.hasProfile(application) && !SipConfigStore.isProvisioned(application),
    )
    val needsOnboarding: StateFlow<Boolean> = _needsOnboarding

    private val _enrollMessage = MutableStateFlow<String?>(null)
    val enrollMessage: StateFlow<String?> = _enrollMessage

    fun enroll(baseUrl: String, token: String, onRegistered: (WorkProfile) -> Unit) {
        viewModelScope.launch {
            when (val result = enrollmentManager.enroll(baseUrl, token)) {
                is EnrollmentResult.Success -> {
                    _needsOnboarding.value = false
                    _enrollMessage.value = null
                    // The callback runs after both flows are updated, so observers already see
                    // onboarding as finished.
                    onRegistered(result.profile)
                }
                is EnrollmentResult.Failure -> {
                    // A failure leaves needsOnboarding unchanged and replaces any earlier message.
                    _enrollMessage.value = result.message
                }
            }
        }
    }

    fun refreshOnboarding() {
        _needsOnboarding.value = !ProfileStore.hasProfile(getApplication()) &&
            !SipConfigStore.isProvisioned(getApplication())
    }

    fun resetProfile() {
        viewModelScope.launch {
            enrollmentManager.reset()
            // The flag is set only after reset returns.
            _needsOnboarding.value = true
        }
    }

    fun setupManual(sip: SipProfile, password: String, onRegistered: (WorkProfile) -> Unit) {
        viewModelScope.launch {
            when (val result = enrollmentManager.setupManual(sip, password)) {
                is EnrollmentResult.Success -> {
                    _needsOnboarding.value = false
                    _enrollMessage.value = null
                    onRegistered(result.profile)
                }
                is EnrollmentResult.Failure -> {
                    _enrollMessage.value = result.message
                }
            }
        }
    }
}
