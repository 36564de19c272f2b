/*
 * Shows a paged, searchable list of creators from the "discover" endpoint, with like, comment,
 * favorite and open buttons on each card. The cursor, hasMore, loading, query and request fields
 * drive paging. load posts the current cursor, appends the returned cards and moves the cursor
 * forward. Scrolling near the bottom asks for the next page. Search and reload reset that state to
 * cursor 0 and clear the list before loading again.
 */
package com.syralio.live

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import org.json.JSONObject

class DiscoverActivity : Activity() {
    private val prefs: SharedPreferences by lazy { getSharedPreferences("syralio", MODE_PRIVATE) }
    private lateinit var list: LinearLayout
    private lateinit var scroll: ScrollView
    /**
     * cursor is the offset sent to the server, hasMore stops loading once the server reports no
     * more pages, loading blocks overlapping requests, and request numbers each call so only the
     * newest response is applied.
     */
    private var cursor = 0; private var hasMore = true; private var loading = false; private var query = ""; private var request = 0

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        window.statusBarColor = 0xFF100B18.toInt()
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(18),dp(18),dp(18),0); setBackgroundColor(0xFF100B18.toInt()) }
        val top = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        top.addView(button("‹"){ finish() }, LinearLayout.LayoutParams(dp(54),dp(48)))
        top.addView(label("Descobrir",25f,true), LinearLayout.LayoutParams(0,dp(55),1f))
        top.addView(button("⌕"){ search() }, LinearLayout.LayoutParams(dp(54),dp(48)))
        root.addView(top)
        scroll = ScrollView(this)
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // -1 is MATCH_PARENT, and a height of 0 with weight 1 makes the scroll view fill the space
        // below the header row.
        scroll.addView(list); root.addView(scroll, LinearLayout.LayoutParams(-1,0,1f)); setContentView(root)
        // Fetch the next page once the user scrolls near the bottom
        scroll.setOnScrollChangeListener { _, _, y, _, _ -> if (scroll.height + y >= list.height - dp(220)) load() }
        // The placeholder cards stay until the first response arrives, and are then cleared
        // because cursor is still 0.
        showSkeleton(); load()
    }

    private fun showSkeleton() { repeat(3) { val c = LinearLayout(this).apply { setPadding(dp(18),dp(18),dp(18),dp(18)); background = round(0xFF271D32.toInt()) }; c.addView(label("Carregando conteúdo…",15f,false)); list.addView(c, LinearLayout.LayoutParams(-1,dp(92)).apply { bottomMargin = dp(12) }) } }

    private fun load(query: String = this.query) {
        if (loading || !hasMore) return
        // The response handler compares its captured number with request, so a reply that a later
        // search or reload has overtaken is dropped.
        loading = true; val sent = ++request
        SyralioApi.postJson(this, "discover", mapOf("viewer" to (prefs.getString("email","") ?: ""), "query" to query, "cursor" to cursor.toString(), "limit" to "8")) { ok, j ->
            if (sent != request) return@postJson
            // Stale replies return before this line and leave loading unchanged, so search and
            // reload clear loading themselves before starting a new request.
            loading = false
            // On the first page this removes the skeleton or the earlier results, and it also runs
            // before an error message is shown.
            if (cursor == 0) list.removeAllViews()
            // On failure cursor and hasMore stay as they were, so the next scroll near the bottom
            // asks for the same page again.
            if (!ok) { list.addView(label(j.optString("message","Não foi possível carregar"),14f,false)); return@postJson }
            val arr = j.optJSONArray("creators") ?: return@postJson
            for (i in 0 until arr.length()) addCard(arr.getJSONObject(i))
            // Without nextCursor the offset grows by the page size, for example from 8 to 16 after
            // eight items. If hasMore is absent it reads as false, which ends paging.
            cursor = j.optInt("nextCursor", cursor + arr.length()); hasMore = j.optBoolean("hasMore")
            if (arr.length() == 0 && cursor == 0) list.addView(label("Nenhum resultado encontrado.",15f,false))
        }
    }

    /**
     * Online creators get the lighter background, the "AO VIVO" prefix and their live title, while
     * offline creators show their follower count.
     */
    private fun addCard(item: JSONObject) {
        val id = item.optString("id"); val email = item.optString("email"); val name = item.optString("name", "Usuário Syralio")
        val card = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(18),dp(16),dp(18),dp(14)); background = round(if (item.optBoolean("online")) 0xFF442456.toInt() else 0xFF271D32.toInt()) }
        card.addView(label((if (item.optBoolean("online")) "● AO VIVO  " else "") + name,18f,true))
        card.addView(label(if (item.optBoolean("online")) item.optString("title","Ao vivo agora") else "${item.optInt("followers")} seguidores",13f,false))
        val actions = LinearLayout(this)
        actions.addView(button("♥ ${item.optInt("likes")}"){ action(id,"like") }, LinearLayout.LayoutParams(0,dp(46),1f))
        actions.addView(button("💬 ${item.optInt("comments")}"){ comment(id) }, LinearLayout.LayoutParams(0,dp(46),1f))
        actions.addView(button("★ ${item.optInt("favorites")}"){ action(id,"favorite") }, LinearLayout.LayoutParams(0,dp(46),1f))
        // Online creators open LiveRoomActivity as a viewer, with an identity made of the saved
        // name plus the current millis modulo 10000. Offline creators open MessagesActivity for
        // that email.
        actions.addView(button("Abrir"){ val intent = if (item.optBoolean("online")) Intent(this,LiveRoomActivity::class.java).putExtra("publisher",false).putExtra("room",item.optString("room")).putExtra("identity",(prefs.getString("name","Espectador") + "-" + System.currentTimeMillis()%10000)).putExtra("host_name",name).putExtra("live_title",item.optString("title")).putExtra("owner_email",email) else Intent(this,MessagesActivity::class.java).putExtra("target_email",email).putExtra("target_name",name); startActivity(intent) }, LinearLayout.LayoutParams(0,dp(46),1f))
        card.addView(actions); list.addView(card, LinearLayout.LayoutParams(-1,-2).apply { bottomMargin = dp(12) })
    }

    /**
     * The toast shows the server message either way, and a success reloads the list from cursor 0
     * so the counts refresh.
     */
    private fun action(id: String, action: String) { SyralioApi.post(this,"feed-action",mapOf("email" to (prefs.getString("email","") ?: ""),"id" to id,"action" to action)) { ok,msg -> Toast.makeText(this,msg,Toast.LENGTH_SHORT).show(); if (ok) reload() } }
    private fun comment(id: String) { val input = EditText(this); input.hint = "Escreva um comentário"; AlertDialog.Builder(this).setTitle("Comentar").setView(input).setNegativeButton("Cancelar",null).setPositiveButton("Publicar"){ _,_ -> SyralioApi.post(this,"feed-action",mapOf("email" to (prefs.getString("email","") ?: ""),"id" to id,"action" to "comment","text" to input.text.toString())) { ok,msg -> Toast.makeText(this,msg,Toast.LENGTH_SHORT).show(); if (ok) reload() } }.show() }
    /**
     * loading is forced to false so this search can start even while another request is pending,
     * and the request counter then drops that older reply.
     */
    private fun search() { val input = EditText(this); input.hint = "Pessoa ou assunto"; AlertDialog.Builder(this).setTitle("Buscar").setView(input).setNegativeButton("Cancelar",null).setPositiveButton("Buscar"){ _,_ -> cursor = 0; hasMore = true; loading = false; list.removeAllViews(); query = input.text.toString(); load() }.show() }
    /**
     * Keeps the current query and restarts paging from the first page.
     */
    private fun reload() { cursor = 0; hasMore = true; loading = false; list.removeAllViews(); load() }
    private fun label(text: String, size: Float, bold: Boolean) = TextView(this).apply { this.text = text; textSize = size; setTextColor(Color.WHITE); gravity = Gravity.CENTER_VERTICAL; if (bold) setTypeface(typeface, Typeface.BOLD) }
    private fun button(text: String, click:()->Unit) = Button(this).apply{ this.text=text; isAllCaps=false; setTextColor(Color.WHITE); background=round(0xFF6F3294.toInt()); setOnClickListener{click()} }
    /**
     * dp scales by screen density and truncates to whole pixels, and round builds the background
     * with 18dp corners used by cards and buttons.
     */
    private fun dp(v:Int)=(v*resources.displayMetrics.density).toInt(); private fun round(c:Int)=GradientDrawable().apply{setColor(c);cornerRadius=dp(18).toFloat()}
}
