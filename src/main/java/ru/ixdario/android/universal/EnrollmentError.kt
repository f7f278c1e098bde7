package ru.ixdario.android.universal

/** Причина неудачного подключения рабочего профиля. */
enum class EnrollmentError {
    /** Нет подключения к интернету. */
    Offline,

    /** Сервер недоступен или ответил ошибкой. */
    Network,

    /** Сервер отклонил код (неверный, пустой или уже использованный). */
    CodeRejected,

    /** Версия схемы профиля не поддерживается. */
    UnsupportedSchema,

    /** Прочие ошибки. */
    Unknown,
}
