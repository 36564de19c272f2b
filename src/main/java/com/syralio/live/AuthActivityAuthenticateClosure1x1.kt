package com.syralio.live

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class AuthActivityAuthenticateClosure1x1(
    private val activity: AuthActivity,
    private val e: String,
    private val p: String,
    private val n: String,
    private val g: String,
    private val role: String
) : suspend (CoroutineScope) -> JSONObject {
    override suspend fun invoke(scope: CoroutineScope): JSONObject =
        activity.request(if (activity.register) "register" else "login", e, p, n, g, role)
}
