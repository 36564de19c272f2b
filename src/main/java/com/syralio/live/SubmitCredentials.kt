/*
 * Sends credentials through activity.request and returns its JSON reply. The activity's register
 * flag picks the register or login action, and the other profile fields pass through unchanged.
 */
package com.syralio.live

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class SubmitCredentials(
    private val activity: AuthActivity,
    private val email: String,
    private val password: String,
    private val name: String,
    private val gender: String,
    private val role: String
) : suspend (CoroutineScope) -> JSONObject {
    override suspend fun invoke(scope: CoroutineScope): JSONObject =
        activity.request(if (activity.register) "register" else "login", email, password, name, gender, role)
}
