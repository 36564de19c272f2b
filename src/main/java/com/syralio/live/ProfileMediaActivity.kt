/*
 * Builds a profile screen in code where the user picks public photos and short videos, and takes a
 * selfie for face verification. Picked photo URIs are kept as one comma-joined string under
 * "profile_photos" in shared preferences and redrawn into a three-column grid by render. Every
 * capture or pick is base64-encoded and posted to the "media" endpoint through SyralioApi. The
 * face path runs from a consent dialog, through the camera permission and a camera intent, to an
 * upload and then a second "verification" post before the status changes. Request codes 301, 302,
 * 303 and 55 tie each launch to its result branch.
 */
package com.syralio.live

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.view.Gravity
import android.widget.Button
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.ByteArrayOutputStream

class ProfileMediaActivity : Activity() {
    private val darkBg = 0xFF100B18.toInt()
    private val accent = 0xFFFF3F86.toInt()
    /**
     * Opened on first use; it holds the "face_status", "profile_photos" and "email" keys read
     * across this class.
     */
    private val prefs by lazy { getSharedPreferences("syralio", MODE_PRIVATE) }
    private lateinit var grid: GridLayout
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = darkBg
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(18), dp(20), dp(18)); setBackgroundColor(darkBg) }
        root.addView(text("‹  Perfil e autenticidade", 24f, true).apply { setOnClickListener { finish() } }, LinearLayout.LayoutParams(-1, dp(58)))
        // Shows "não enviada" until the face upload and link both succeed and store "em análise".
        status = text("Verificação facial: " + prefs.getString("face_status", "não enviada"), 14f, false)
        root.addView(status)
        root.addView(button("Alterar foto com verificação facial", ::startFace))
        root.addView(text("Fotos públicas (mínimo recomendado: 5)", 18f, true))
        grid = GridLayout(this).apply { columnCount = 3 }
        // A zero height with weight 1 lets the grid take whatever height the title and buttons
        // leave.
        root.addView(grid, LinearLayout.LayoutParams(-1, 0, 1f))
        root.addView(button("Adicionar foto pública") { choose(301, "image/*") })
        root.addView(button("Adicionar Reel / vídeo curto") { choose(302, "video/*") })
        render()
        setContentView(root)
    }

    /**
     * Clears the grid and rebuilds it from preferences: an empty string splits to [""], which the
     * blank filter drops, so five "+" tiles appear; two stored URIs give two images plus three
     * tiles; six give no tiles.
     */
    private fun render() {
        grid.removeAllViews()
        (prefs.getString("profile_photos", "") ?: "").split(",").filter { it.isNotBlank() }.forEach { uri ->
            val v = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP; runCatching { setImageURI(Uri.parse(uri)) }; background = round(0xFF2A2034.toInt()) }
            grid.addView(v, GridLayout.LayoutParams().apply { width = dp(105); height = dp(115); setMargins(dp(4),dp(4),dp(4),dp(4)) })
        }
        // Pad the grid with placeholder tiles up to five cells
        while (grid.childCount < 5) grid.addView(text("+", 32f, false).apply { gravity = Gravity.CENTER; background = round(0xFF2A2034.toInt()) }, GridLayout.LayoutParams().apply { width = dp(105); height = dp(115); setMargins(dp(4),dp(4),dp(4),dp(4)) })
    }

    private var faceMode = false
    /**
     * Only the positive button continues; if the camera permission is already granted it opens the
     * camera at once, otherwise it requests the permission with code 55.
     */
    private fun startFace() {
        AlertDialog.Builder(this)
            .setTitle("Verificação facial")
            .setMessage("Ao continuar, você autoriza o envio de uma selfie para conferência de identidade com os documentos já fornecidos. A aprovação é feita pela Central Syralio; não há decisão biométrica automática neste protótipo.")
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Continuar") { _, _ -> faceMode = true; if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) requestPermissions(arrayOf(Manifest.permission.CAMERA), 55) else camera() }
            .show()
    }
    /**
     * With no output URI the capture intent returns only a small bitmap in the "data" extra, which
     * branch 303 reads.
     */
    private fun camera() { startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), 303) }
    /**
     * CATEGORY_OPENABLE restricts the picker to URIs that can be opened as streams; code 301 means
     * a photo and 302 a video.
     */
    private fun choose(code: Int, type: String) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply { addCategory(Intent.CATEGORY_OPENABLE); this.type = type }
        startActivityForResult(intent, code)
    }
    /**
     * The camera opens only when the first grant result for code 55 is granted; a denial does
     * nothing further.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) { super.onRequestPermissionsResult(requestCode,permissions,grantResults); if (requestCode == 55 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) camera() }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed picks and captures are dropped without a message.
        if (resultCode != Activity.RESULT_OK) return
        if (requestCode == 303) {
            val bmp = data?.extras?.get("data") as? Bitmap ?: return
            upload(bmp, "face") { prefs.edit().putString("face_status", "em análise").apply(); status.text = "Verificação facial: em análise" }
            return
        }
        val uri = data?.data ?: return
        // A persistable read grant lets render reopen stored URIs later; if the grant fails, the
        // error is swallowed and the URI is still used.
        runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        when (requestCode) {
            // The URI is appended only if the image decodes: stored "a" plus new "b" gives "a,b",
            // and stored "" gives just "b". The photo is then uploaded as JPEG and the grid is
            // redrawn.
            301 -> contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }?.let { bmp -> prefs.edit().putString("profile_photos", listOf(prefs.getString("profile_photos", "") ?: "", uri.toString()).filter { it.isNotBlank() }.joinToString(",")).apply(); upload(bmp, "profile") {}; render() } ?: Toast.makeText(this, "Não foi possível ler esta imagem", Toast.LENGTH_SHORT).show()
            // Reads the whole video into memory and uploads the raw bytes without re-encoding.
            302 -> contentResolver.openInputStream(uri)?.use { upload(it.readBytes(), "video") { Toast.makeText(this, "Reel publicado", Toast.LENGTH_SHORT).show() } }
        }
    }
    /**
     * Compresses at JPEG quality 76 before handing off to the byte overload.
     */
    private fun upload(bmp: Bitmap, kind: String, done: () -> Unit) { val out = ByteArrayOutputStream(); bmp.compress(Bitmap.CompressFormat.JPEG, 76, out); upload(out.toByteArray(), kind, done) }
    private fun upload(bytes: ByteArray, kind: String, done: () -> Unit) {
        val data = mapOf("email" to (prefs.getString("email", "") ?: ""), "kind" to kind, "data" to Base64.encodeToString(bytes, Base64.NO_WRAP))
        // The server message is toasted whether or not the post succeeded; for "face", done runs
        // only after the returned media id is linked by the verification post.
        SyralioApi.postJson(this, "media", data) { ok, j -> Toast.makeText(this, j.optString("message"), Toast.LENGTH_LONG).show(); if (ok) { if (kind == "face") { SyralioApi.post(this, "verification", mapOf("email" to (prefs.getString("email", "") ?: ""), "stage" to "Verificação facial", "face_media_id" to j.optString("id"))) { linked, msg -> if (linked) done() else Toast.makeText(this, msg, Toast.LENGTH_LONG).show() }} else done() } }
    }
    private fun text(v:String,z:Float,b:Boolean)=TextView(this).apply{text=v;textSize=z;setTextColor(0xFFFFFFFF.toInt());setPadding(dp(4),dp(8),dp(4),dp(8));if(b)setTypeface(typeface,Typeface.BOLD)}
    private fun button(v:String,f:()->Unit)=Button(this).apply{text=v;isAllCaps=false;setTextColor(0xFFFFFFFF.toInt());background=round(accent);setOnClickListener{f()}}
    /**
     * Truncates toward zero, so at density 1.5 dp(15) gives 22 px.
     */
    private fun dp(v:Int)=(v*resources.displayMetrics.density).toInt()
    private fun round(c:Int)=GradientDrawable().apply{setColor(c);cornerRadius=dp(16).toFloat()}
}
