// Stand-in for Google's sign-in service, a device service that can't run here: a Robolectric shadow of the platform
// CredentialManager that androidx.credentials calls. The device has no Google account unless a test or the start
// adds one; with one, it answers with a Google ID token credential whose token carries the e-mail and name.
package com.syralio.live.stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(CredentialManager::class, minSdk = 34)
class ShadowCredentialManager {
    @Implementation
    protected fun getCredential(context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor,
                                callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>) {
        // The request and the cancellation signal are ignored, so any request gets the Google ID
        // token, whereas the platform answers only the credential options the request names.
        val (email, name) = googleAccount ?: return executor.execute {
            callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "Nenhuma conta Google neste aparelho"))
        }
        val part = { json: JSONObject -> Base64.getUrlEncoder().withoutPadding().encodeToString(json.toString().toByteArray()) }
        val token = part(JSONObject().put("alg", "none").put("typ", "JWT")) + "." + part(JSONObject().put("email", email).put("name", name)) + ".stub"
        val data = GoogleIdTokenCredential.Builder().setId(email).setIdToken(token).setDisplayName(name).build().data
        executor.execute { callback.onResult(GetCredentialResponse(Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data))) }
    }

    companion object {
        /** The device's Google account as e-mail to name; none until a test or the start adds one. */
        var googleAccount: Pair<String, String>? = null

        @Resetter @JvmStatic fun reset() { googleAccount = null }
    }
}
