/*
 * Runs a Google sign-up as a suspend function. It maps the type spinner to a role, then calls
 * googleBackend on the IO dispatcher with the token, the chosen gender and that role. The session
 * is then saved back on the calling context. Any exception is shown as a toast.
 */
package com.syralio.live

import android.widget.Spinner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RegisterGoogleProfile(
    private val activity: AuthActivity,
    private val typePicker: Spinner,
    private val genderPicker: Spinner,
    private val token: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.busy(true)
        try {
            try {
                // Second entry of the type selector registers a creator account
                val role = if (typePicker.selectedItemPosition == 1) "creator" else "viewer"
                val result = withContext(Dispatchers.IO) {
                    activity.googleBackend(token, genderPicker.selectedItem.toString(), role)
                }
                activity.saveSession(result, genderPicker.selectedItem.toString(), role)
            } catch (ex: Exception) {
                activity.toast(ex.message ?: "Falha no cadastro Google")
            }
        } finally {
            // This sits in an outer finally, so busy(false) runs even if the toast itself throws.
            activity.busy(false)
        }
    }
}
