/*
 * Runs the main screen after sign-in: it redirects to AuthActivity when no session token is
 * stored, otherwise installs a LiveView and exposes public methods that the view calls to open
 * dialogs, other activities and server requests. Most state lives in the "syralio" shared
 * preferences, which the dialogs and status checks write and the LiveView reload methods read
 * back. While the activity is resumed, a main-looper Handler polls the room list every 5 seconds
 * on a background thread, and the first listed room becomes the featured live used by
 * joinFeaturedLive, composeMessage and startLiveRoom. Pickers return through onActivityResult
 * codes 77, 78 and 79, and the broadcast permission request returns through code 42.
 */
package com.syralio.live

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.Base64
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import org.json.JSONObject
import java.net.URL

class MainActivity : Activity() {
  private lateinit var liveView: LiveView
  /**
   * Id of the first room from the latest poll. It is null before any poll succeeds or when the
   * list comes back empty, and in that case joinFeaturedLive shows a toast instead of opening a
   * room.
   */
  private var onlineRoomId: String? = null
  /**
   * Owner email of the featured room. composeMessage opens a conversation with it directly when it
   * is non-blank.
   */
  private var onlineRoomOwner: String? = null
  /**
   * Image picked as report evidence through request 79. It is reset to null each time a report
   * reason is chosen, so an earlier report's attachment is not sent with a new one.
   */
  private var reportEvidence: Uri? = null
  /**
   * Attach button of the report dialog most recently built. onActivityResult relabels it once
   * evidence arrives.
   */
  private var reportAttachButton: Button? = null
  /**
   * Set by askBroadcastPermissions and cleared by startLiveRoom. A permission result starts
   * broadcasting only while this is true.
   */
  private var waitingToBroadcast = false
  private var onlineRoomHost = "Criador Syralio"
  private val roomRefreshHandler = Handler(Looper.getMainLooper())
  /**
   * Reschedules itself every 5000 ms until the activity is finishing. onPause removes it and
   * onResume removes then re-posts it, so only one polling chain is queued.
   */
  private val roomRefresh = object : Runnable {
    override fun run() { if (!isFinishing) { refreshOnlineRooms(); roomRefreshHandler.postDelayed(this, 5000) } }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // When no token is stored, the activity finishes before liveView is assigned. onResume checks
    // isInitialized so that it does nothing in that case.
    if (getSharedPreferences("syralio", MODE_PRIVATE).getString("session_token", null) == null) {
      startActivity(Intent(this, AuthActivity::class.java)); finish(); return
    }
    window.statusBarColor = 0xFF100B18.toInt()
    window.navigationBarColor = 0xFF100B18.toInt()
    // On API 30 and above, content draws behind the status and navigation bars, which are tinted
    // to match.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) window.setDecorFitsSystemWindows(false)
    liveView = LiveView(this)
    setContentView(liveView)
  }

  /**
   * Checks run in order. A restricted account gets a toast, a pending creator gets a dialog
   * offering verification, and only otherwise does the broadcast flow start. Both flags are
   * written by checkAdminMessages.
   */
  fun askBroadcastPermissions() {
    if (getSharedPreferences("syralio", MODE_PRIVATE).getBoolean("account_restricted", false)) {
      Toast.makeText(this, "Sua conta está temporariamente restrita para transmissões", Toast.LENGTH_LONG).show(); return
    }
    if (getSharedPreferences("syralio", MODE_PRIVATE).getBoolean("creator_pending", false)) {
      AlertDialog.Builder(this)
        .setTitle("Cadastro em análise")
        .setMessage("Sua conta de criador precisa ser aprovada pela equipe Syralio antes da primeira transmissão. Complete a verificação de identidade para acelerar a análise.")
        .setNegativeButton("Agora não", null)
        .setPositiveButton("Completar verificação") { _, _ -> openVerification() }
        .show()
      return
    }
    waitingToBroadcast = true
    // Only permissions not yet granted are requested. For example, if camera is granted but audio
    // is not, only RECORD_AUDIO is requested with code 42. If both are already granted, the room
    // starts at once.
    val needed = arrayOf(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO)
      .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
    if (needed.isEmpty()) startLiveRoom(true) else requestPermissions(needed.toTypedArray(), 42)
  }

  fun joinFeaturedLive() {
    if (onlineRoomId == null) Toast.makeText(this, "Nenhuma transmissão online agora", Toast.LENGTH_SHORT).show()
    else startLiveRoom(false)
  }


  /**
   * A blank name falls back to the default on save, while the bio is stored exactly as typed, even
   * when empty. reloadProfile then redraws from preferences.
   */
  fun editProfile() {
    val p = getSharedPreferences("syralio", MODE_PRIVATE)
    val name = EditText(this).apply { hint = "Nome"; setText(p.getString("name", "Marina Costa")) }
    val bio = EditText(this).apply { hint = "Biografia"; setText(p.getString("bio", "Criador • Brasil 🇧🇷")) }
    val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 12, 48, 0); addView(name); addView(bio) }
    AlertDialog.Builder(this).setTitle("Editar perfil").setView(box).setNegativeButton("Cancelar", null)
      .setPositiveButton("Salvar") { _, _ -> p.edit().putString("name", name.text.toString().ifBlank { "Marina Costa" }).putString("bio", bio.text.toString()).apply(); liveView.reloadProfile() }.show()
  }

  fun composeMessage(@Suppress("UNUSED_PARAMETER") contact: String) {
    val email = onlineRoomOwner ?: ""
    if (email.isNotBlank()) { openMessages(email, onlineRoomHost); return }
    val input = EditText(this).apply { hint = "E-mail do usuário"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS }
    AlertDialog.Builder(this).setTitle("Nova conversa").setMessage("Procure o usuário pelo e-mail cadastrado.").setView(input).setNegativeButton("Cancelar", null)
      .setPositiveButton("Continuar") { _, _ -> val value = input.text.toString().trim(); if (value.contains('@')) openMessages(value, value.substringBefore('@')) else Toast.makeText(this, "Informe um e-mail válido", Toast.LENGTH_SHORT).show() }.show()
  }

  private fun openMessages(email: String, name: String) {
    startActivity(Intent(this, MessagesActivity::class.java).putExtra("target_email", email).putExtra("target_name", name))
  }

  fun createStory() {
    AlertDialog.Builder(this).setTitle("Criar story")
      .setItems(arrayOf("Escolher foto ou vídeo", "Transmitir ao vivo")) { _, choice ->
        if (choice == 0) {
          // The picked image becomes the story through request 77. The second menu item goes
          // through the same restriction and permission checks as any broadcast.
          val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply { addCategory(Intent.CATEGORY_OPENABLE); type = "image/*" }
          startActivityForResult(intent, 77)
        } else askBroadcastPermissions()
      }.show()
  }

  fun searchCreators() {
    val input = EditText(this).apply { hint = "Nome, assunto ou categoria" }
    AlertDialog.Builder(this).setTitle("Buscar no Syralio").setView(input).setNegativeButton("Cancelar", null)
      .setPositiveButton("Buscar") { _, _ -> val query = input.text.toString(); liveView.setSearch(query); refreshDiscover(query) }.show()
  }

  /**
   * Posts the viewer's email and the query, then keeps at most the first three creators. On
   * failure it shows the server's message, and a reply without a "creators" array leaves the
   * previous results on screen.
   */
  fun refreshDiscover(query: String) {
    val me = getSharedPreferences("syralio", MODE_PRIVATE).getString("email", "") ?: ""
    SyralioApi.postJson(this, "discover", mapOf("viewer" to me, "query" to query)) { ok, j ->
      if (!ok) { Toast.makeText(this, j.optString("message", "Falha ao atualizar"), Toast.LENGTH_SHORT).show(); return@postJson }
      val a = j.optJSONArray("creators") ?: return@postJson
      val count = minOf(3, a.length())
      val names = Array(count) { "" }; val subs = Array(count) { "" }; val emails = Array(count) { "" }; val rooms = Array(count) { "" }; val titles = Array(count) { "" }
      // An online creator's subtitle is the live marker plus the category. Otherwise it shows the
      // follower count, so {online:false, followers:12, following:true} becomes "12 seguidores •
      // Seguindo".
      for (i in 0 until count) { val item = a.getJSONObject(i); names[i] = item.optString("name", "Usuário Syralio"); emails[i] = item.optString("email"); rooms[i] = item.optString("room"); titles[i] = item.optString("title", "Ao vivo agora"); subs[i] = if (item.optBoolean("online")) "● AO VIVO • " + item.optString("category", "Conversa") else "${item.optInt("followers")} seguidores${if (item.optBoolean("following")) " • Seguindo" else ""}" }
      liveView.setDiscoverResults(names, subs, emails, rooms, titles)
    }
  }

  fun openDiscovered(email: String, name: String, room: String, title: String) {
    // A non-blank room joins as a viewer. The identity is the stored name plus the last four
    // digits of the current millis, so a clock ending in 1234 gives "name-1234". Without a room, a
    // conversation opens instead.
    if (room.isNotBlank()) {
      val p = getSharedPreferences("syralio", MODE_PRIVATE)
      startActivity(Intent(this, LiveRoomActivity::class.java).putExtra("publisher", false).putExtra("room", room)
        .putExtra("identity", (p.getString("name", "Espectador") ?: "Espectador") + "-" + System.currentTimeMillis().toString().takeLast(4))
        .putExtra("host_name", name).putExtra("live_title", title).putExtra("owner_email", email))
    } else openMessages(email, name)
  }

  fun editLiveTitle() {
    val p = getSharedPreferences("syralio", MODE_PRIVATE)
    val input = EditText(this).apply { hint = "Título da live"; setText(p.getString("live_title", "Uma noite incrível com vocês ✨")); setSelection(text.length) }
    AlertDialog.Builder(this).setTitle("Título da transmissão").setView(input).setNegativeButton("Cancelar", null)
      .setPositiveButton("Salvar") { _, _ ->
        val title = input.text.toString().trim()
        // The title is trimmed, anything under 4 characters is rejected, and the saved value is
        // cut to 60 characters.
        if (title.length < 4) Toast.makeText(this, "Use um título com pelo menos 4 caracteres", Toast.LENGTH_SHORT).show()
        else { p.edit().putString("live_title", title.take(60)).apply(); liveView.reloadLiveSetup() }
      }.show()
  }

  fun chooseLiveCover() {
    AlertDialog.Builder(this).setTitle("Capa da live")
      .setItems(arrayOf("Escolher imagem da galeria", "Usar foto do perfil")) { _, choice ->
        if (choice == 0) {
          val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply { addCategory(Intent.CATEGORY_OPENABLE); type = "image/*" }
          // A gallery pick arrives through request 78. The other option removes live_cover_uri, so
          // the room gets a null cover extra.
          startActivityForResult(intent, 78)
        } else { getSharedPreferences("syralio", MODE_PRIVATE).edit().remove("live_cover_uri").apply(); liveView.reloadLiveSetup() }
      }.show()
  }

  fun logout() {
    AlertDialog.Builder(this).setTitle("Sair da conta").setMessage("Deseja encerrar sua sessão no Syralio Live?")
      .setNegativeButton("Cancelar", null).setPositiveButton("Sair") { _, _ ->
        getSharedPreferences("syralio", MODE_PRIVATE).edit().remove("session_token").apply()
        startActivity(Intent(this, AuthActivity::class.java)); finish()
      }.show()
  }

  fun openWallet() { startActivity(Intent(this, WalletActivity::class.java)) }
  fun openVerification() { startActivity(Intent(this, VerificationActivity::class.java)) }
  fun openDiscoverFeed() { startActivity(Intent(this, DiscoverActivity::class.java)) }
  fun openProfileMedia() { startActivity(Intent(this, ProfileMediaActivity::class.java)) }
  fun openFeature(mode: String) { startActivity(Intent(this, FeatureActivity::class.java).putExtra("mode", mode)) }
  /**
   * Picking a reason builds a second dialog with a details field and an attach button.
   */
  fun reportLive() {
    val reasons = arrayOf("Conteúdo impróprio", "Assédio ou discurso de ódio", "Possível menor de idade", "Golpe ou fraude", "Outro")
    AlertDialog.Builder(this).setTitle("Denunciar transmissão").setItems(reasons) { _, which ->
      reportEvidence = null
      val d = EditText(this).apply { hint = "Conte o que aconteceu" }
      val attach = Button(this).apply { text = "Anexar foto ou captura como prova"; setOnClickListener { val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply { addCategory(Intent.CATEGORY_OPENABLE); type = "image/*" }; this@MainActivity.startActivityForResult(intent, 79) } }
      reportAttachButton = attach
      val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(42, 8, 42, 0); addView(d); addView(attach) }
      val dialog = AlertDialog.Builder(this).setTitle(reasons[which]).setView(box).setNegativeButton("Cancelar", null).setPositiveButton("Enviar", null).create()
      // The send handler is attached after show, replacing the default click, so the dialog stays
      // open on failure and is dismissed only when the server returns ok.
      dialog.setOnShowListener { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
        val p = getSharedPreferences("syralio", MODE_PRIVATE); val fields = mutableMapOf("email" to (p.getString("email", "") ?: ""), "target" to "syralio-palco", "reason" to reasons[which], "details" to d.text.toString())
        // The evidence is read fully into memory. If it cannot be read or is larger than 8 MiB
        // (8,388,608 bytes), the send is aborted with a toast. Otherwise it is sent as Base64
        // without line breaks under file_prova.
        reportEvidence?.let { uri -> val bytes = runCatching { contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull(); if (bytes == null || bytes.size > 8 * 1024 * 1024) { Toast.makeText(this, "Não foi possível anexar a prova (até 8 MB)", Toast.LENGTH_LONG).show(); return@setOnClickListener }; fields["file_prova"] = Base64.encodeToString(bytes, Base64.NO_WRAP) }
        SyralioApi.post(this, "report", fields) { ok, msg -> Toast.makeText(this, msg, Toast.LENGTH_LONG).show(); if (ok) dialog.dismiss() }
      } }
      dialog.show()
    }.show()
  }
  fun contactSupport() {
    val input = EditText(this).apply { hint = "Descreva como podemos ajudar" }
    AlertDialog.Builder(this).setTitle("Suporte Syralio").setView(input).setNegativeButton("Cancelar", null).setPositiveButton("Enviar") { _, _ ->
      val p = getSharedPreferences("syralio", MODE_PRIVATE)
      // The server's message is shown whether or not the request succeeded.
      SyralioApi.post(this, "support", mapOf("email" to (p.getString("email", "") ?: ""), "message" to input.text.toString())) { _, msg -> Toast.makeText(this, msg, Toast.LENGTH_LONG).show() }
    }.show()
  }

  /**
   * Reads the account status by case-insensitive substring matching on the reply text, not by
   * structured fields.
   */
  private fun checkAdminMessages() {
    val p = getSharedPreferences("syralio", MODE_PRIVATE)
    val email = p.getString("email", "").orEmpty(); if (email.isBlank()) return
    SyralioApi.post(this, "status", mapOf("email" to email)) { ok, msg ->
      if (!ok) return@post
      val pending = msg.contains("aguardando aprovação", true)
      val approved = msg.contains("criador aprovado", true)
      val previouslyApproved = p.getBoolean("is_verified_creator", false)
      val approvalPreviouslyShown = p.getBoolean("approval_notice_seen", false)
      // The restricted and pending flags are rewritten on every call. Within the same edit, an
      // approval then clears pending and marks the creator as verified.
      p.edit().putBoolean("account_restricted", msg.contains("conta está restrita", true)).putBoolean("creator_pending", pending).apply {
        if (approved) putBoolean("is_verified_creator", true).putString("kyc_status", "approved").putBoolean("creator_pending", false)
        if (approved && (previouslyApproved || approvalPreviouslyShown)) putBoolean("approval_notice_seen", true)
        // Moves locked withdrawal coins into paid coins, so 500 locked with 1200 paid becomes 0
        // locked with 1700 paid. A repeated message afterwards adds 0 because the locked count is
        // already cleared.
        if (msg.contains("saque foi aprovado", true)) {
          val locked = p.getInt("creator_withdrawal_locked_coins", 0)
          putInt("creator_withdrawal_locked_coins", 0).putInt("creator_paid_coins", p.getInt("creator_paid_coins", 0) + locked)
        }
      }.apply()
      // The approval dialog appears only once, when neither the verified flag nor the seen flag
      // was set before this reply.
      val approvalModal = approved && !previouslyApproved && !approvalPreviouslyShown
      val lastAdminMessage = p.getString("last_admin_message", "")
      // Any other text is shown once per distinct message. Blank replies, "OK" and approvals are
      // skipped, and the last shown text is stored so that the same message does not reappear.
      val generalModal = msg.isNotBlank() && msg != "OK" && !approved && msg != lastAdminMessage
      when {
        approvalModal -> {
          p.edit().putBoolean("approval_notice_seen", true).apply()
          AlertDialog.Builder(this)
            .setTitle("Central Syralio")
            .setMessage("Cadastro de criador aprovado pela equipe Syralio.")
            .setPositiveButton("Entendi", null)
            .show()
        }
        generalModal -> {
          p.edit().putString("last_admin_message", msg).apply()
          AlertDialog.Builder(this).setTitle("Central Syralio").setMessage(msg).setPositiveButton("Entendi", null).show()
        }
      }
    }
  }

  override fun onResume() {
    super.onResume()
    // Each resume reloads the profile, rechecks status, clears the search, refreshes discovery and
    // restarts polling. Calling removeCallbacks first keeps a second polling chain from starting.
    if (::liveView.isInitialized) { liveView.reloadProfile(); checkAdminMessages(); liveView.setSearch(""); refreshDiscover(""); roomRefreshHandler.removeCallbacks(roomRefresh); roomRefreshHandler.post(roomRefresh) }
  }
  /**
   * Polling stops while the activity is not in the foreground.
   */
  override fun onPause() { roomRefreshHandler.removeCallbacks(roomRefresh); super.onPause() }
  private fun refreshOnlineRooms() {
    // The network call runs off the main thread and state changes go through runOnUiThread. Any
    // failure is swallowed, which leaves the previous featured room unchanged.
    Thread {
      runCatching {
        val json = JSONObject(URL(SyralioApi.url("https://live-service.example/api/rooms")).openConnection().apply { connectTimeout = 5000; readTimeout = 5000 }.getInputStream().bufferedReader().use { it.readText() })
        val list = json.getJSONArray("rooms")
        // Only the first room in the list is used. The host and title fall back to defaults when
        // missing.
        if (list.length() > 0) {
          val room = list.getJSONObject(0)
          val id = room.getString("id")
          runOnUiThread { onlineRoomId = id; onlineRoomOwner = room.optString("owner", ""); onlineRoomHost = room.optString("host", "Criador Syralio"); liveView.setOnlineRoom(onlineRoomHost, room.optString("title", "Ao vivo agora"), true) }
        } else runOnUiThread { onlineRoomId = null; onlineRoomOwner = null; liveView.setOnlineRoom("", "", false) }
      }
    }.start()
  }
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // A cancelled picker or a missing uri matches none of the branches below.
    val uri = data?.data
    if (requestCode == 77 && resultCode == RESULT_OK && uri != null) {
      // Taking a persistable read grant lets the stored uri be read after a restart. Failures are
      // ignored and the uri is saved anyway.
      runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
      getSharedPreferences("syralio", MODE_PRIVATE).edit().putString("story_uri", uri.toString()).apply()
      liveView.markOwnStoryPublished()
      Toast.makeText(this, "Story publicado", Toast.LENGTH_SHORT).show()
    }
    if (requestCode == 78 && resultCode == RESULT_OK && uri != null) {
      runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
      getSharedPreferences("syralio", MODE_PRIVATE).edit().putString("live_cover_uri", uri.toString()).apply()
      liveView.reloadLiveSetup(); Toast.makeText(this, "Capa personalizada selecionada", Toast.LENGTH_SHORT).show()
    }
    if (requestCode == 79 && resultCode == RESULT_OK && uri != null) {
      // Only the uri is kept here. The bytes are read when the report is sent.
      reportEvidence = uri
      runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
      reportAttachButton?.text = "✓ Prova anexada — toque para trocar"
    }
  }

  private fun startLiveRoom(publisher: Boolean) {
    waitingToBroadcast = false
    val intent = Intent(this, LiveRoomActivity::class.java)
      .putExtra("publisher", publisher)
    val p = getSharedPreferences("syralio", MODE_PRIVATE)
    val email = p.getString("email", "usuario") ?: "usuario"
    // A publisher's room name comes from the email hash, "live-" plus its absolute value, so the
    // same account always gets the same room. A viewer uses the featured id or "offline".
    val room = if (publisher) "live-${Math.abs(email.hashCode())}" else (onlineRoomId ?: "offline")
    intent.putExtra("room", room)
      .putExtra("identity", (p.getString("name", "Usuário Syralio") ?: "Usuário Syralio") + "-" + System.currentTimeMillis().toString().takeLast(4))
      .putExtra("host_name", if (publisher) p.getString("name", "Criador Syralio") else onlineRoomHost)
      .putExtra("live_title", p.getString("live_title", "Uma noite incrível com vocês ✨"))
      .putExtra("live_category", p.getString("live_category", "Música"))
      .putExtra("auto_moderation", p.getBoolean("auto_moderation", true))
      .putExtra("live_cover_uri", p.getString("live_cover_uri", null))
      .putExtra("owner_email", if (publisher) email else (onlineRoomOwner ?: ""))
    startActivity(intent)
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // Starts broadcasting only for request 42 while a broadcast is pending, and only if every
    // requested permission was granted. An empty result, as after an interrupted request, starts
    // nothing.
    if (requestCode == 42 && waitingToBroadcast) {
      if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) startLiveRoom(true)
    }
  }
}
