package ru.ixdario.android.update

/** Состояние скачивания, проверки и установки APK обновления. */
sealed class UpdateDownloadState {
    object Idle : UpdateDownloadState()

    /** Скачивание; progress в процентах, null — размер неизвестен. */
    data class Downloading(val progress: Int?) : UpdateDownloadState()

    object Verifying : UpdateDownloadState()

    /** APK проверен, установщик можно запускать. */
    data class ReadyToInstall(val versionCode: Int) : UpdateDownloadState()

    /** Нет разрешения на установку из неизвестных источников. */
    object InstallPermissionRequired : UpdateDownloadState()

    object Installing : UpdateDownloadState()

    data class Error(val userMessage: String) : UpdateDownloadState()
}
