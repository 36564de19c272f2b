/*
 * Drives the sign-up and sign-in screens through AppTest's helpers. Each test checks both the
 * backend's account records and the session saved in the "syralio" preferences. Tests start the
 * app from its launcher and tap views by their visible label. They fill the visible text fields in
 * on-screen order, then wait on the main looper until the screen finishes or a dialog or toast
 * appears.
 */
package com.syralio.live

import android.app.Activity
import android.widget.EditText
import android.widget.Spinner
import com.syralio.live.stubs.ShadowCredentialManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Register, log in, Google sign-in and log out, through the login and main screens. */
class AccountTest : AppTest() {
    /**
     * Fills only visible fields, in layout order. zip stops at the shorter side, so extra fields
     * or values are left untouched.
     */
    private fun form(auth: Activity, vararg values: String) =
        views(auth.window.decorView).filterIsInstance<EditText>().filter { it.isShown }.zip(values).forEach { (f, v) -> f.setText(v) }
    /**
     * False when no alert dialog has been shown yet. Otherwise true only for an exact title match.
     */
    private fun titled(title: String) = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title.toString() == title } == true
    /**
     * Returns whether the login screen is finishing. When it is, it also asserts that the next
     * screen is MainActivity, so a wrong handover fails inside waitFor.
     */
    private fun entered(auth: Activity): Boolean = auth.isFinishing.also {
        if (it) assertEquals(MainActivity::class.java.name, shadowOf(auth).nextStartedActivity.component!!.className)
    }

    @Test fun registerWithEmailAsCreator() {
        val auth = startApp()
        tap(auth, "Cadastre-se")
        form(auth, "Bia Souza", "bia@syralio.com", "segredo1")
        // Sets the second spinner on the form to its second option. The assertions below then
        // expect the creator role.
        views(auth.window.decorView).filterIsInstance<Spinner>()[1].setSelection(1)
        tap(auth, "CADASTRAR")
        waitFor { entered(auth) }
        assertEquals("creator", backend.accounts["bia@syralio.com"]!!.role)
        assertTrue(prefs.getString("session_token", "")!!.isNotEmpty())
        assertEquals("bia@syralio.com", prefs.getString("email", null))
        assertEquals("creator", prefs.getString("account_role", null))
        assertTrue(prefs.getBoolean("creator_requested", false))
    }

    @Test fun blankFieldOrShortPasswordIsRefused() {
        val auth = startApp()
        tap(auth, "Cadastre-se")
        form(auth, "", "bia@syralio.com", "segredo1")
        tap(auth, "CADASTRAR")
        form(auth, "Bia Souza", "bia@syralio.com", "12345")
        // waitFor with an always-true check idles the main looper once, so both toasts are posted
        // before they are counted.
        tap(auth, "CADASTRAR"); waitFor { true }
        // Both attempts are refused before any request. There are two toasts, no account on the
        // backend, and the screen stays open.
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals("Preencha os dados e use uma senha com 6 caracteres", toast())
        assertTrue(backend.accounts.isEmpty() && !auth.isFinishing)
    }

    @Test fun loginShowsBackendErrorForWrongPassword() {
        backend.addAccount("ana@syralio.com", "segredo1", "Ana Lima")
        val auth = startApp()
        form(auth, "ana@syralio.com", "errada1")
        tap(auth, "ENTRAR")
        // The backend's error text must reach the toast, and no session token may be saved.
        waitFor { toast() == "Senha incorreta" }
        assertNull(prefs.getString("session_token", null))
        form(auth, "ana@syralio.com", "segredo1")
        tap(auth, "ENTRAR")
        waitFor { entered(auth) }
        assertEquals("Ana Lima", prefs.getString("name", null))
    }

    @Test fun googleWithoutAccountAsksToConnectOne() {
        ShadowCredentialManager.googleAccount = null
        val auth = startApp()
        tap(auth, "Continuar com Google")
        waitFor { titled("Conecte uma conta Google") }
        assertFalse(auth.isFinishing)
    }

    @Test fun newGoogleUserPicksProfileThenKnownUserGoesStraightIn() {
        ShadowCredentialManager.googleAccount = "caio@gmail.com" to "Caio Reis"
        val auth = startApp()
        tap(auth, "Continuar com Google")
        waitFor { titled("Perfil Syralio") }
        // Every spinner in the profile dialog is set to its second option, which the assertions
        // then expect as gender and role.
        views(dialog().window!!.decorView).filterIsInstance<Spinner>().forEach { it.setSelection(1) }
        dialog().ok()
        waitFor { entered(auth) }
        val account = backend.accounts["caio@gmail.com"]!!
        assertEquals(listOf("Caio Reis", "Homem", "creator"), listOf(account.name, account.gender, account.role))
        assertEquals("creator", prefs.getString("account_role", null))
        // Clearing preferences drops the session, so the next start shows login again. The backend
        // keeps the account, so the same Google account goes straight in without the profile
        // dialog and without creating a second account.
        prefs.edit().clear().commit()
        val again = startApp()
        tap(again, "Continuar com Google")
        waitFor { entered(again) }
        assertEquals(1, backend.accounts.size)
        assertEquals("caio@gmail.com", prefs.getString("email", null))
    }

    @Test fun logoutRemovesSessionAndShowsLogin() {
        signIn()
        val main = startApp()
        tap(main, "Sair")
        dialog().ok()
        waitFor { main.isFinishing }
        assertNull(prefs.getString("session_token", null))
        assertEquals(AuthActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test fun apiCallWithServerDownFailsInPortuguese() {
        // With the backend stopped, the request throws. post then passes on only the fixed
        // connection message with ok false.
        backend.stop()
        var answer: Pair<Boolean, String>? = null
        SyralioApi.post(app, "support", mapOf("email" to "ana@syralio.com")) { ok, message -> answer = ok to message }
        waitFor { answer != null }
        assertEquals(false to "Não foi possível conectar ao servidor Syralio. Verifique sua conexão.", answer)
    }
}
