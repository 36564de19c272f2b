/*
 * Signs in with a Google token by calling googleBackend with an empty gender and the viewer role,
 * returning its JSON reply.
 */
package com.syralio.live

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class SignInWithGoogle(
    private val activity: AuthActivity,
    private val token: String
) : suspend (CoroutineScope) -> JSONObject {
    override suspend fun invoke(scope: CoroutineScope): JSONObject =
        activity.googleBackend(token, "", "viewer")
}
