/*
 * Shows a scrollable list of creators from the discover endpoint in one of two modes chosen by the
 * "mode" extra: the creators the viewer follows, or all creators ranked by follower count.
 * onCreate builds the header and an empty list, then posts a single request. SyralioApi.postJson
 * runs the callback on the main thread, and the callback fills the list through addEntry. Each row
 * opens the creator's live room when they are online and a message thread with them otherwise.
 */
package com.syralio.live

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

class FeatureActivity : Activity() {
    /**
     * Assigned in onCreate before the request is posted, so the callback and addEntry always find
     * it initialised.
     */
    private lateinit var list: LinearLayout

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        window.statusBarColor = 0xFF100B18.toInt()
        val following = intent.getStringExtra("mode") == "following" // anything else: ranking
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(18), dp(18), dp(18), 0); setBackgroundColor(0xFF100B18.toInt()) }
        // Tapping the title closes the screen, which is the only way back besides the system back
        // action.
        root.addView(label("‹  " + (if (following) "Seguindo" else "Ranking de criadores"), 23f, Color.WHITE, true).apply { setOnClickListener { finish() } }, LinearLayout.LayoutParams(-1, dp(52)))
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(ScrollView(this).apply { addView(list) }, LinearLayout.LayoutParams(-1, 0, 1f)); setContentView(root)
        // Asks for up to 100 creators from cursor 0 with an empty query, so both modes work on the
        // same first page. A missing saved email is sent as an empty viewer.
        SyralioApi.postJson(this, "discover", mapOf("viewer" to (getSharedPreferences("syralio", MODE_PRIVATE).getString("email", "") ?: ""), "query" to "", "cursor" to "0", "limit" to "100")) { ok, j ->
            if (!ok) { list.addView(label(j.optString("message"), 14f, Color.WHITE, false)); return@postJson }
            // A reply without a creators array counts as an empty list and falls through to the
            // empty-state notice below.
            val arr = j.optJSONArray("creators") ?: JSONArray()
            val all = (0 until arr.length()).map { arr.getJSONObject(it) }
            // Ranking sorts by followers from high to low, and a missing count counts as 0. The
            // sort is stable, so ties keep the server's order. Following mode keeps the server's
            // order and drops entries whose following flag is missing or false.
            val shown = if (following) all.filter { it.optBoolean("following") } else all.sortedByDescending { it.optInt("followers") }
            if (shown.isEmpty()) list.addView(label(if (following) "Você ainda não segue nenhum criador" else "Nenhum criador no ranking ainda", 14f, 0xFFBBAFC0.toInt(), false))
            // Only ranking rows get a 1-based position prefix. For example, the third entry reads
            // "3. " before the name.
            shown.forEachIndexed { i, item -> addEntry(item, if (following) "" else "${i + 1}. ") }
        }
    }

    /**
     * Online creators get a highlighted background and a live subtitle with their title, falling
     * back to a default. Offline creators show their follower count instead.
     */
    private fun addEntry(item: JSONObject, prefix: String) {
        val name = item.optString("name", "Usuário Syralio"); val email = item.optString("email"); val online = item.optBoolean("online")
        val row = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(14), dp(16), dp(14)); background = round(if (online) 0xFF442456.toInt() else 0xFF241A2D.toInt()) }
        row.addView(label(prefix + name, 16f, Color.WHITE, true))
        row.addView(label(if (online) "● AO VIVO • " + item.optString("title", "Ao vivo agora") else "${item.optInt("followers")} seguidores", 12f, 0xFFBBAFC0.toInt(), false))
        // The viewer identity is the saved name plus the millisecond clock modulo 10000. For
        // example, 1700000012345 ms gives "-2345". Leading zeros are lost, so 0042 gives "-42".
        row.setOnClickListener { startActivity(if (online) Intent(this, LiveRoomActivity::class.java).putExtra("publisher", false).putExtra("room", item.optString("room")).putExtra("identity", getSharedPreferences("syralio", MODE_PRIVATE).getString("name", "Espectador") + "-" + System.currentTimeMillis() % 10000).putExtra("host_name", name).putExtra("live_title", item.optString("title")).putExtra("owner_email", email)
                else Intent(this, MessagesActivity::class.java).putExtra("target_email", email).putExtra("target_name", name)) }
        list.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
    }

    private fun label(s: String, size: Float, color: Int, bold: Boolean) = TextView(this).apply { text = s; textSize = size; setTextColor(color); if (bold) setTypeface(typeface, Typeface.BOLD) }
    private fun round(c: Int) = GradientDrawable().apply { setColor(c); cornerRadius = dp(18).toFloat() }
    /**
     * Truncates to whole pixels. For example, 18 at density 2.75 gives 49.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
