/*
 * Turns a failed claim into an EnrollmentError and that error into user text. The order of checks
 * in fromThrowable decides which cause wins.
 */
package ru.ixdario.android.universal

import java.io.IOException

/** Сопоставляет исключения claim с [EnrollmentError] и даёт текст для пользователя. */
object EnrollmentErrorMapper {

    fun fromThrowable(e: Throwable, offline: Boolean): EnrollmentError = when {
        // Ответ 4xx — сервер доступен, но код не принят.
        e is EnrollmentClient.HttpError && e.code in 400..499 -> EnrollmentError.CodeRejected
        // Offline is checked before IOException, so a network failure with offline=true reads as
        // Offline. A 4xx still reads as CodeRejected, and an offline 500 reads as Offline.
        offline -> EnrollmentError.Offline
        e is IOException -> EnrollmentError.Network
        else -> EnrollmentError.Unknown
    }

    fun message(error: EnrollmentError): String = when (error) {
        EnrollmentError.Offline -> "Нет подключения к интернету"
        EnrollmentError.Network -> "Не удалось связаться с сервером. Попробуйте позже"
        EnrollmentError.CodeRejected -> "Код не принят. Проверьте код или запросите новый"
        EnrollmentError.UnsupportedSchema -> "Профиль не поддерживается этой версией приложения. Обновите приложение"
        EnrollmentError.Unknown -> "Не удалось подключиться"
    }
}
