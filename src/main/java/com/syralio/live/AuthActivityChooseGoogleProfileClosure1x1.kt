package com.syralio.live

import android.widget.Spinner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AuthActivityChooseGoogleProfileClosure1x1(
    private val activity: AuthActivity,
    private val type: Spinner,
    private val g: Spinner,
    private val token: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.busy(true)
        try {
            try {
                // Second entry of the type selector registers a creator account
                val role = if (type.selectedItemPosition == 1) "creator" else "viewer"
                val r = withContext(Dispatchers.IO) {
                    activity.googleBackend(token, g.selectedItem.toString(), role)
                }
                activity.saveSession(r, g.selectedItem.toString(), role)
            } catch (ex: Exception) {
                activity.toast(ex.message ?: "Falha no cadastro Google")
            }
        } finally {
            activity.busy(false)
        }
    }
}
