/*
 * Runs the sign-in and sign-up screen. It builds its whole layout in code and switches between
 * login and register mode. It posts email credentials or a Google ID token as form data to the
 * backend, using the IO dispatcher. It then stores the returned session in shared preferences and
 * opens MainActivity. The register flag is the state the UI toggle, updateMode and authenticate
 * share. All lateinit views exist only after onCreate has run buildUi, and every coroutine runs in
 * one Main-dispatcher scope that onDestroy cancels.
 */
package com.syralio.live

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Views are kept as fields so updateMode, busy and the submit path can change them after buildUi
 * creates them.
 */
class AuthActivity : Activity() {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later taps can still
     * start new work. Dispatchers.Main lets each coroutine touch views directly between its IO
     * calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * False means login mode. The toggle label flips it, and it decides both which fields
     * updateMode shows and which fields authenticate checks and sends.
     */
    internal var register = false
    private lateinit var credentialManager: CredentialManager
    /**
     * Every lateinit view below is assigned in buildUi. Reading one before onCreate finishes would
     * throw UninitializedPropertyAccessException.
     */
    private lateinit var title: TextView
    private lateinit var toggle: TextView
    private lateinit var submit: TextView
    private lateinit var progress: ProgressBar
    private lateinit var name: EditText
    private lateinit var gender: Spinner
    private lateinit var email: EditText
    private lateinit var password: EditText
    private lateinit var accountType: Spinner

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses the same colour value as the ScrollView background in buildUi, so the system bars
        // blend with the page.
        window.statusBarColor = 0xFF100B18.toInt()
        window.navigationBarColor = 0xFF100B18.toInt()
        // Created before buildUi, so the Google button can never run googleSignIn against an
        // uninitialized manager.
        credentialManager = CredentialManager.create(this)
        buildUi()
    }

    private fun buildUi() {
        val root = ScrollView(this).apply { setBackgroundColor(0xFF100B18.toInt()) }
        val page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(28), dp(52), dp(28), dp(34))
        }
        root.addView(page)

        page.addView(TextView(this).apply {
            text = "SYRALIO"
            textSize = 36f
            setTextColor(0xFFFF4D8D.toInt())
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            gravity = Gravity.CENTER
        }, lp(ViewGroup.LayoutParams.MATCH_PARENT, 60))
        page.addView(TextView(this).apply {
            text = "LIVE"
            textSize = 13f
            setTextColor(0xFFFFFFFF.toInt())
            gravity = Gravity.CENTER
            background = rounded(0xFF7C4DFF.toInt(), 18f)
        }, lp(72, 34).apply { bottomMargin = dp(34) })

        title = TextView(this).apply {
            text = "Que bom ver você"
            textSize = 25f
            setTextColor(0xFFFFFFFF.toInt())
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            gravity = Gravity.CENTER
        }
        page.addView(title, lp(ViewGroup.LayoutParams.MATCH_PARENT, 44))
        page.addView(TextView(this).apply {
            text = "Entre para assistir, conversar e transmitir"
            textSize = 13f
            setTextColor(0xFFBBAFC0.toInt())
            gravity = Gravity.CENTER
        }, lp(ViewGroup.LayoutParams.MATCH_PARENT, 40).apply { bottomMargin = dp(18) })

        // The name field starts hidden, and selector also returns spinners set to GONE, so login
        // mode shows only email and password until updateMode reveals the rest.
        name = input("Seu nome", InputType.TYPE_CLASS_TEXT).apply { visibility = View.GONE }
        page.addView(name, fieldLp())
        gender = selector(arrayOf("Mulher", "Homem", "Trans"))
        page.addView(gender, fieldLp())
        accountType = selector(arrayOf("Quero assistir e presentear", "Quero transmitir e receber presentes"))
        page.addView(accountType, fieldLp())
        email = input("E-mail", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        page.addView(email, fieldLp())
        password = input("Senha", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        page.addView(password, fieldLp())
        // This is the one view that busy disables, which blocks double submits while a request is
        // running.
        submit = action("ENTRAR", 0xFFFF4D8D.toInt()) { authenticate() }
        page.addView(submit, lp(ViewGroup.LayoutParams.MATCH_PARENT, 54).apply { topMargin = dp(8) })
        progress = ProgressBar(this).apply { visibility = View.GONE }
        page.addView(progress, lp(40, 40).apply { topMargin = dp(8) })
        toggle = TextView(this).apply {
            text = "Ainda não tem conta? Cadastre-se"
            textSize = 13f
            setTextColor(0xFFFF8FB8.toInt())
            gravity = Gravity.CENTER
            setPadding(0, dp(20), 0, dp(20))
            // The flag is flipped before updateMode so the refreshed labels and fields match the
            // new mode.
            setOnClickListener { register = !register; updateMode() }
        }
        page.addView(toggle, lp(ViewGroup.LayoutParams.MATCH_PARENT, 62))
        page.addView(TextView(this).apply {
            text = "────────  ou continue com  ────────"
            textSize = 11f
            setTextColor(0xFF8F8298.toInt())
            gravity = Gravity.CENTER
        }, lp(ViewGroup.LayoutParams.MATCH_PARENT, 44))
        // action sets white text, so the colour is overridden afterwards to stay readable on the
        // white background.
        page.addView(action("G   Continuar com Google", 0xFFFFFFFF.toInt()) { googleSignIn() }.apply {
            setTextColor(0xFF29232F.toInt())
        }, lp(ViewGroup.LayoutParams.MATCH_PARENT, 52).apply { topMargin = dp(8) })
        page.addView(TextView(this).apply {
            text = "Ao continuar, você aceita os Termos e a Política de Privacidade."
            textSize = 10f
            setTextColor(0xFF8F8298.toInt())
            gravity = Gravity.CENTER
            setPadding(dp(20), dp(25), dp(20), 0)
        }, lp(ViewGroup.LayoutParams.MATCH_PARENT, 65))
        setContentView(root)
    }

    /**
     * Rebuilds every mode-dependent view from register alone. Hidden fields keep their typed text,
     * and GONE also removes their space from the column.
     */
    private fun updateMode() {
        name.visibility = if (register) View.VISIBLE else View.GONE
        gender.visibility = if (register) View.VISIBLE else View.GONE
        accountType.visibility = if (register) View.VISIBLE else View.GONE
        title.text = if (register) "Crie sua conta" else "Que bom ver você"
        submit.text = if (register) "CADASTRAR" else "ENTRAR"
        toggle.text = if (register) "Já possui uma conta? Entre" else "Ainda não tem conta? Cadastre-se"
    }

    /**
     * Email and name are trimmed but the password is not, so "12345 " counts as 6 characters and
     * passes. Role comes out as "viewer" in login mode, and in register mode spinner position 1
     * gives "creator" while position 0 gives "viewer". Gender is sent empty when logging in.
     */
    private fun authenticate() {
        val userEmail = email.text.toString().trim()
        val userPassword = password.text.toString()
        val userName = name.text.toString().trim()
        val userGender = if (register) gender.selectedItem.toString() else ""
        val role = if (!register) "viewer" else if (accountType.selectedItemPosition == 1) "creator" else "viewer"
        if (userEmail.isBlank() || userPassword.length < 6 || (register && userName.isBlank())) {
            toast("Preencha os dados e use uma senha com 6 caracteres")
            return
        }
        // busy(true) is called before the launch, and the finally block resets it whether
        // saveSession succeeds or the call throws.
        busy(true)
        scope.launch {
            try {
                // The block given to withContext runs on the IO dispatcher. Its JSONObject result
                // comes back on Main and goes to saveSession, with the local gender and role as
                // fallbacks.
                saveSession(withContext(Dispatchers.IO,
                    SubmitCredentials(this@AuthActivity, userEmail, userPassword, userName, userGender, role)
                ), userGender, role)
            } catch (error: Exception) {
                // Non-2xx replies reach here with the server's own "error" text, which is shown to
                // the user as is.
                toast(error.message ?: "Não foi possível entrar")
            } finally { busy(false) }
        }
    }

    /**
     * Gender and role fall back to the values sent when the reply lacks those keys. getString
     * throws JSONException if token, name or email is missing, and the callers' catch blocks turn
     * that into a toast.
     */
    internal fun saveSession(result: JSONObject, fallbackGender: String, fallbackRole: String) {
        val savedGender = result.optString("gender", fallbackGender)
        val savedRole = result.optString("role", fallbackRole)
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // creator_requested is true only when the stored role is exactly "creator".
        getSharedPreferences("syralio", MODE_PRIVATE).edit()
            .putString("session_token", result.getString("token"))
            .putString("name", result.getString("name"))
            .putString("email", result.getString("email"))
            .putString("gender", savedGender)
            .putString("account_role", savedRole)
            .putBoolean("creator_requested", savedRole == "creator")
            .apply()
        // finish() removes this screen from the back stack, so Back from MainActivity does not
        // return to the login form.
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    /**
     * Blocking network call, so it must run off the main thread. All five fields are always sent,
     * with empty ones sent as empty values. endpoint is appended to the auth path.
     */
    internal fun request(endpoint: String, userEmail: String, userPassword: String, userName: String, userGender: String, role: String): JSONObject {
        val connection = URL(SyralioApi.url("https://live-backend.example/api/auth/$endpoint")).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"; connection.doOutput = true; connection.connectTimeout = 6000; connection.readTimeout = 6000
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        val payload = "email=${enc(userEmail)}&password=${enc(userPassword)}&name=${enc(userName)}&gender=${enc(userGender)}&role=${enc(role)}"
        connection.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
        // Reading responseCode sends the request and waits for the status. A 2xx status reads the
        // normal stream and any other status reads the error stream.
        val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
        // A body that is not JSON throws JSONException before the status check below is reached.
        val body = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        val json = JSONObject(body)
        // error() throws IllegalStateException using the server's "error" message, or a default
        // text when that key is absent.
        if (connection.responseCode !in 200..299) error(json.optString("error", "Falha no acesso"))
        return json
    }

    /**
     * Asks Credential Manager for a Google ID token, then trades it at the backend for a session.
     * The account filter is off, so every Google account on the device is offered, and auto-select
     * is off, so the user always picks one.
     */
    private fun googleSignIn() {
        busy(true)
        scope.launch {
            try {
                val option = GetGoogleIdOption.Builder()
                    .setServerClientId("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                    .setFilterByAuthorizedAccounts(false)
                    .setAutoSelectEnabled(false)
                    .build()
                val response = credentialManager.getCredential(
                    this@AuthActivity,
                    GetCredentialRequest.Builder().addCredentialOption(option).build()
                )
                val credential = response.credential
                // A credential of any other type fails check with an IllegalStateException, which
                // the generic catch below turns into the retry toast.
                check(credential is CustomCredential &&
                    credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) { "Resposta Google inválida" }
                val token = GoogleIdTokenCredential.createFrom(credential.data).idToken
                try {
                    // A failure whose message contains PROFILE_REQUIRED opens the profile dialog.
                    // Any other failure is rethrown to the outer catches.
                    saveSession(withContext(Dispatchers.IO, SignInWithGoogle(this@AuthActivity, token)), "", "viewer")
                } catch (error: Exception) {
                    // The backend reports PROFILE_REQUIRED when gender and account type are still missing
                    if (error.message?.contains("PROFILE_REQUIRED") != true) throw error
                    chooseGoogleProfile(token)
                }
            } catch (error: NoCredentialException) {
                // Raised when the device offers no usable Google account, so the user is prompted
                // to add one.
                showAddGoogleAccount()
            } catch (error: Exception) {
                // Messages that contain "cancel" in any letter case are reported as a cancelled
                // login, and every other failure gets the generic retry text.
                toast(if (error.message?.contains("cancel", true) == true) "Login cancelado" else "Não foi possível entrar com Google. Tente novamente.")
            } finally { busy(false) }
        }
    }

    /**
     * A null negative listener only dismisses the dialog. The positive button tries the
     * add-account screen limited to the "com.google" type.
     */
    private fun showAddGoogleAccount() {
        AlertDialog.Builder(this)
            .setTitle("Conecte uma conta Google")
            .setMessage("Este aparelho ainda não possui uma conta Google. Adicione sua conta e depois toque novamente em Continuar com Google.")
            .setNegativeButton("Agora não", null)
            .setPositiveButton("Adicionar conta") { _, _ ->
                try {
                    startActivity(Intent(Settings.ACTION_ADD_ACCOUNT).putExtra(Settings.EXTRA_ACCOUNT_TYPES, arrayOf("com.google")))
                } catch (error: Exception) {
                    // If no activity handles ACTION_ADD_ACCOUNT, startActivity throws, and the
                    // user is sent to sync settings instead.
                    startActivity(Intent(Settings.ACTION_SYNC_SETTINGS))
                }
            }
            .show()
    }

    /**
     * Both pickers are made visible explicitly because selector creates them as GONE. Cancel only
     * dismisses, so no session is saved. Continue launches RegisterGoogleProfile on the Main scope
     * with the pickers and the same token.
     */
    private fun chooseGoogleProfile(token: String) {
        val genderPicker = selector(arrayOf("Mulher", "Homem", "Trans")).apply { visibility = View.VISIBLE }
        val typePicker = selector(arrayOf("Quero assistir e presentear", "Quero transmitir e receber presentes")).apply { visibility = View.VISIBLE }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(35), dp(8), dp(35), 0)
            addView(TextView(this@AuthActivity).apply { text = "Complete seu primeiro acesso" })
            addView(genderPicker, fieldLp())
            addView(typePicker, fieldLp())
        }
        AlertDialog.Builder(this)
            .setTitle("Perfil Syralio")
            .setView(box)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Continuar") { _, _ ->
                scope.launch(block = RegisterGoogleProfile(this@AuthActivity, typePicker, genderPicker, token))
            }
            .show()
    }

    /**
     * Has the same request and response handling as request but posts id_token with gender and
     * role. It allows longer timeouts: 8 s to connect and 10 s to read.
     */
    internal fun googleBackend(token: String, userGender: String, role: String): JSONObject {
        val connection = URL(SyralioApi.url("https://live-backend.example/api/auth/google")).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"; connection.doOutput = true; connection.connectTimeout = 8000; connection.readTimeout = 10000
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        connection.outputStream.use { it.write("id_token=${enc(token)}&gender=${enc(userGender)}&role=${enc(role)}".toByteArray(Charsets.UTF_8)) }
        val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
        val body = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        val json = JSONObject(body)
        if (connection.responseCode !in 200..299) error(json.optString("error", "Falha no login Google"))
        return json
    }

    /**
     * While busy, the spinner shows and the submit button is disabled and drawn at half opacity.
     */
    internal fun busy(state: Boolean) { progress.visibility = if (state) View.VISIBLE else View.GONE; submit.isEnabled = !state; submit.alpha = if (state) .5f else 1f }
    /**
     * Padding is horizontal only, so the text height inside the field comes from the 55 dp height
     * set in fieldLp.
     */
    private fun input(hint: String, type: Int) = EditText(this).apply { this.hint = hint; inputType = type; setTextColor(0xFFFFFFFF.toInt()); setHintTextColor(0xFF8F8298.toInt()); textSize = 14f; background = rounded(0xFF21182C.toInt(), 16f); setPadding(dp(17), 0, dp(17), 0) }
    /**
     * Starts GONE, so each caller must set visibility itself, as updateMode and
     * chooseGoogleProfile do.
     */
    private fun selector(values: Array<String>) = Spinner(this).apply {
        adapter = SelectorAdapter(this@AuthActivity, values)
        visibility = View.GONE
        background = rounded(0xFF21182C.toInt(), 16f)
    }
    /**
     * A TextView styled as a button. A 27 dp radius on the 54 dp submit button is half its height,
     * which gives fully rounded ends.
     */
    private fun action(label: String, color: Int, click: () -> Unit) = TextView(this).apply { text = label; textSize = 14f; gravity = Gravity.CENTER; setTextColor(0xFFFFFFFF.toInt()); setTypeface(typeface, android.graphics.Typeface.BOLD); background = rounded(color, 27f); setOnClickListener { click() } }
    private fun rounded(color: Int, radius: Float) = GradientDrawable().apply { setColor(color); cornerRadius = dp(radius).toFloat() }
    /**
     * Float overload used for corner radii. The result is truncated, so 2.75 × 16.5 = 45.375
     * becomes 45 px.
     */
    private fun dp(value: Float) = (resources.displayMetrics.density * value).toInt()
    internal fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    /**
     * Negative widths are the MATCH_PARENT or WRAP_CONTENT constants and pass through unchanged,
     * while positive widths are in dp. Height is always converted, so at density 2 the call lp(72,
     * 34) gives 144 × 68 px.
     */
    private fun lp(width: Int, height: Int) = LinearLayout.LayoutParams(if (width < 0) width else dp(width), dp(height))
    private fun fieldLp() = lp(ViewGroup.LayoutParams.MATCH_PARENT, 55).apply { bottomMargin = dp(13) }
    /**
     * Form encoding turns spaces into "+" and escapes & and =, which matches the
     * x-www-form-urlencoded bodies built above.
     */
    private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")
    fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    /**
     * Cancelling the scope stops pending coroutines, so they do not reach busy or toast on a
     * destroyed activity.
     */
    override fun onDestroy() { scope.cancel(); super.onDestroy() }
}
