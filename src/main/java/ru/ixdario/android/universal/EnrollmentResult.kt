/*
 * Outcome of enrollment: the saved WorkProfile, or an error message.
 */
package ru.ixdario.android.universal

/** Результат подключения рабочего профиля. */
sealed class EnrollmentResult {
    data class Success(val profile: WorkProfile) : EnrollmentResult()
    data class Failure(val message: String) : EnrollmentResult()
}
