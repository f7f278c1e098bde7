/*
 * Lets the app install a downloaded APK. It reports whether package installs may be requested and
 * builds the intent for this app's unknown-sources settings screen. It maps the APK file to a
 * FileProvider content URI and starts the system installer on that URI.
 */
package ru.ixdario.android.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File

/** Android install-permission and package-installer intent helpers. */
object UpdateInstaller {

    fun canInstall(context: Context): Boolean {
        return context.packageManager.canRequestPackageInstalls()
    }

    fun unknownSourcesSettingsIntent(context: Context): Intent {
        return Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
            data = Uri.parse("package:${context.packageName}")
        }
    }

    fun contentUri(context: Context, apkFile: File): Uri? {
        if (!apkFile.exists()) return null
        return runCatching {
            // The authority is the package name plus ".fileprovider". Any exception here, such as
            // a file outside the provider's configured paths, yields null.
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                apkFile,
            )
        }.getOrNull()
    }

    /** Returns false if the install intent could not be started. */
    fun launchInstaller(context: Context, uri: Uri): Boolean {
        return runCatching {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The installer can read the content URI only through this temporary grant.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            true
        }.getOrDefault(false)
    }
}
