/*
 * Shows a pending call error as a short toast, then sets the app's callErrorMessage to null.
 */
package ru.ixdario.android

import android.widget.Toast
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal class CallErrorToastEffect(
    private val callErrorMessage: State<String?>,
    private val activity: MainActivity,
    private val app: TelefoniaApp,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val message = callErrorMessage.value
        // A null message means no error is pending, so no toast is shown and nothing is cleared.
        if (message != null) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
            app.callErrorMessage.value = null
        }
    }
}
