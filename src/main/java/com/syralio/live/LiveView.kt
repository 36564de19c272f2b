/*
 * Builds the home screen as one scrolling column. From top to bottom it holds the profile name and
 * bio, a story button, a featured-live card, the live setup card, a search heading with results,
 * and a two-column grid of shortcuts. Its texts come from the "syralio" shared preferences or from
 * arguments passed to its public methods. The screen keeps no state beyond its child views, so
 * calling a reload method again simply overwrites what is shown.
 */
package com.syralio.live

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

// The main screen: shows what MainActivity holds and hands every tap back to it
class LiveView(private val activity: MainActivity) : ScrollView(activity) {
    /**
     * Read again on every reload, so each reload reflects the latest saved values rather than a
     * cached copy.
     */
    private val prefs = activity.getSharedPreferences("syralio", Context.MODE_PRIVATE)
    private val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(18), dp(28), dp(18), dp(36)) }
    /**
     * The name and the bio both open the same profile editor when tapped.
     */
    private val name = label("", 24f, Color.WHITE, true).apply { setOnClickListener { activity.editProfile() } }
    private val bio = label("", 13f, 0xFFBBAFC0.toInt(), false).apply { setOnClickListener { activity.editProfile() } }
    private val story = label("+ Seu story", 13f, Color.WHITE, true).apply { gravity = Gravity.CENTER; background = round(0xFF271D32.toInt(), 24); setOnClickListener { activity.createStory() } }
    private val liveHost = label("", 15f, Color.WHITE, true)
    private val liveTitle = label("", 13f, 0xFFBBAFC0.toInt(), false)
    private val setupTitle = label("", 16f, Color.WHITE, true).apply { setOnClickListener { activity.editLiveTitle() } }
    private val cover = label("", 13f, 0xFFBBAFC0.toInt(), false).apply { setPadding(0, dp(6), 0, dp(6)); setOnClickListener { activity.chooseLiveCover() } }
    private val heading = label("Sugestões para você", 15f, Color.WHITE, true)
    /**
     * Holds only the search result cards. setDiscoverResults clears it before refilling it.
     */
    private val results = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

    init {
        setBackgroundColor(0xFF100B18.toInt())
        addView(root)
        root.addView(name); root.addView(bio)
        root.addView(story, LinearLayout.LayoutParams(dp(150), dp(44)).apply { topMargin = dp(14) })

        // The whole card joins the featured live. The report button inside consumes its own taps,
        // so tapping it reports without also joining.
        root.addView(card(0xFF271D32.toInt()).apply {
            setOnClickListener { activity.joinFeaturedLive() }
            addView(liveHost); addView(liveTitle)
            addView(button("⚑ Denunciar", 0xFF3A2A45.toInt()) { activity.reportLive() }, LinearLayout.LayoutParams(-2, dp(40)).apply { topMargin = dp(8) })
        }, spaced())

        root.addView(card(0xFF241A2D.toInt()).apply {
            addView(setupTitle); addView(cover)
            addView(button("● Transmitir ao vivo", 0xFFFF4D8D.toInt()) { activity.askBroadcastPermissions() }, LinearLayout.LayoutParams(-1, dp(48)))
        }, spaced())

        root.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(heading, LinearLayout.LayoutParams(0, -2, 1f))
            addView(button("⌕ Buscar", 0xFF6F3294.toInt()) { activity.searchCreators() }, LinearLayout.LayoutParams(-2, dp(42)))
        }, spaced())
        root.addView(results)

        // Each button has width 0 and column weight 1, so the two columns split the row evenly.
        // With nine entries, the last row holds a single button.
        root.addView(GridLayout(activity).apply {
            columnCount = 2
            // The logout entry is recognised by its exact text to get the darker colour, so
            // renaming it also changes its colour.
            listOf<Pair<String, () -> Unit>>(
                "✉ Mensagens" to { activity.composeMessage("") }, "🪙 Carteira" to { activity.openWallet() },
                "✔ Verificação" to { activity.openVerification() }, "✦ Descobrir" to { activity.openDiscoverFeed() },
                "▣ Perfil e fotos" to { activity.openProfileMedia() }, "♥ Seguindo" to { activity.openFeature("following") },
                "🏆 Ranking" to { activity.openFeature("ranking") }, "? Suporte" to { activity.contactSupport() },
                "Sair" to { activity.logout() }
            ).forEach { (text, click) ->
                addView(button(text, if (text == "Sair") 0xFF3A2A45.toInt() else 0xFF241A2D.toInt(), click),
                    GridLayout.LayoutParams().apply { width = 0; height = dp(50); columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f); setMargins(dp(4), dp(4), dp(4), dp(4)) })
            }
        }, spaced())

        // The featured card starts in its offline state until setOnlineRoom is called with online
        // set to true.
        reloadProfile(); reloadLiveSetup(); setOnlineRoom("", "", false)
        // Only the presence of story_uri matters here, not its value.
        if (prefs.getString("story_uri", null) != null) markOwnStoryPublished()
    }

    fun reloadProfile() {
        name.text = prefs.getString("name", "Marina Costa")
        bio.text = prefs.getString("bio", "Criador • Brasil 🇧🇷")
    }

    /**
     * When offline, host and title are ignored. The title line becomes GONE, so it takes no space,
     * and the host line shows a fixed notice in white instead of the pink used while live.
     */
    fun setOnlineRoom(host: String, title: String, online: Boolean) {
        liveHost.text = if (online) "● AO VIVO  •  $host" else "Nenhuma transmissão ao vivo agora"
        liveHost.setTextColor(if (online) 0xFFFF4D8D.toInt() else Color.WHITE)
        liveTitle.text = if (online) title else ""
        liveTitle.visibility = if (online) View.VISIBLE else View.GONE
    }

    /**
     * Nothing in this view resets the button, so it keeps the published look for the life of the
     * view.
     */
    fun markOwnStoryPublished() {
        story.text = "✓ Story publicado"
        story.background = round(0xFFFF4D8D.toInt(), 24)
    }

    /**
     * The cover line depends only on whether live_cover_uri is saved, not on which image it points
     * to.
     */
    fun reloadLiveSetup() {
        setupTitle.text = prefs.getString("live_title", "Uma noite incrível com vocês ✨")
        cover.text = if (prefs.getString("live_cover_uri", null) != null) "Capa: personalizada" else "Capa: foto do perfil"
    }

    /**
     * A blank query, whether empty or only whitespace, brings back the suggestions heading. Any
     * other query is quoted exactly as typed.
     */
    fun setSearch(query: String) {
        heading.text = if (query.isBlank()) "Sugestões para você" else "Resultados para \"$query\""
    }

    /**
     * The five arrays are parallel, and only names decides the count. subs must be at least as
     * long, or building the cards throws. emails, rooms and titles must be too, or the tap on a
     * card throws.
     */
    fun setDiscoverResults(names: Array<String>, subs: Array<String>, emails: Array<String>, rooms: Array<String>, titles: Array<String>) {
        results.removeAllViews()
        // An empty result shows one notice instead of cards and returns before the loop.
        if (names.isEmpty()) { results.addView(label("Nenhum criador encontrado", 13f, 0xFFBBAFC0.toInt(), false)); return }
        for (i in names.indices) {
            results.addView(card(0xFF241A2D.toInt()).apply {
                setOnClickListener { activity.openDiscovered(emails[i], names[i], rooms[i], titles[i]) }
                addView(label(names[i], 15f, Color.WHITE, true)); addView(label(subs[i], 12f, 0xFFBBAFC0.toInt(), false))
            }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
        }
    }

    private fun card(color: Int) = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; isClickable = true; setPadding(dp(16), dp(14), dp(16), dp(14)); background = round(color, 18) }
    private fun spaced() = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) }
    private fun label(s: String, size: Float, color: Int, bold: Boolean) = TextView(activity).apply { text = s; textSize = size; setTextColor(color); if (bold) setTypeface(typeface, Typeface.BOLD) }
    /**
     * isAllCaps false keeps labels as written instead of the platform's default upper case.
     */
    private fun button(s: String, color: Int, click: () -> Unit) = Button(activity).apply { text = s; isAllCaps = false; setTextColor(Color.WHITE); background = round(color, 20); setOnClickListener { click() } }
    private fun round(color: Int, radius: Int) = GradientDrawable().apply { setColor(color); cornerRadius = dp(radius).toFloat() }
    /**
     * Truncates to whole pixels. For example, 16 at density 1.5 gives 24.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
