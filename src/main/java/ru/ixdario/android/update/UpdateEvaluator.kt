package ru.ixdario.android.update

/** Сравнивает манифест с текущей сборкой и выдаёт состояние обновления. */
object UpdateEvaluator {

    fun evaluate(currentVersionCode: Int, currentPackageName: String, manifest: AppVersionManifest): UpdateState {
        val manifestPackage = manifest.packageName
        if (!manifestPackage.isNullOrBlank() && manifestPackage != currentPackageName) {
            return UpdateState.Error("Не удалось проверить обновление. Попробуйте позже.")
        }
        val latest = manifest.latestVersionCode
        if (!manifest.hasRelease || latest == null || latest <= currentVersionCode) return UpdateState.UpToDate
        // Обязательное: помечено сервером или текущая сборка ниже минимально поддерживаемой.
        val belowMin = manifest.minSupportedVersionCode?.let { currentVersionCode < it } ?: false
        return if (manifest.mandatory || belowMin) UpdateState.Mandatory(manifest) else UpdateState.UpdateAvailable(manifest)
    }
}
