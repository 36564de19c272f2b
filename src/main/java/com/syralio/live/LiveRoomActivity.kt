/*
 * Runs one live-stream screen for either the broadcaster or a viewer, depending on the "publisher"
 * intent extra. onCreate builds the whole view tree in code, then creates a LiveKit Room, and
 * connect() fetches credentials off the main thread, joins, and attaches video to a single
 * renderer. Chat, likes, gifts and goals travel as JSON packets on the room's reliable data
 * channel under the topic "syralio-events". showPacket handles both packets this device sends and,
 * with receivedFromNetwork set, packets from the network. Coins, the free-gift quota, the chosen
 * filter and creator totals are kept in the "syralio" SharedPreferences. A publisher's room is
 * kept alive by a repeating heartbeat and closed once through closePublisherRoom.
 */
package com.syralio.live

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.ScrollView
import android.widget.Space
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import io.livekit.android.LiveKit
import io.livekit.android.renderer.SurfaceViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.DataPublishReliability
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.Normalizer
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class LiveRoomActivity : Activity() {
    /**
     * SupervisorJob means one failed child coroutine, such as a publishData call, does not cancel
     * the connect job or the others. Dispatchers.Main lets every launched block touch views
     * directly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val heartbeatHandler = Handler(Looper.getMainLooper())
    // Keeps the publisher's room marked as alive on the backend every 30 seconds.
    private val heartbeat = object : Runnable {
        override fun run() {
            // Rescheduling stops once publisherClosed is set. The heartbeat therefore ends after
            // closePublisherRoom even if a callback is already queued. A viewer never reschedules
            // at all.
            if (publisher && !publisherClosed) {
                SyralioApi.post(
                    this@LiveRoomActivity,
                    "room",
                    mapOf("room" to (intent.getStringExtra("room") ?: ""), "action" to "heartbeat")
                ) { _, _ -> }
                // Each run queues the next one, so removeCallbacks(heartbeat) is enough to break
                // the chain.
                heartbeatHandler.postDelayed(this, 30_000)
            }
        }
    }

    /**
     * Initialised in onCreate after buildUi. Anything that touches room before onCreate runs would
     * throw UninitializedPropertyAccessException.
     */
    internal lateinit var room: Room
    private lateinit var renderer: SurfaceViewRenderer
    internal lateinit var status: TextView
    private lateinit var chatLog: TextView
    private lateinit var goalPanel: TextView
    private lateinit var message: EditText
    private lateinit var giftAnimation: TextView
    private lateinit var beautyOverlay: View
    private lateinit var root: FrameLayout
    /**
     * The Y position of the last ACTION_DOWN, used by dispatchTouchEvent to measure an upward
     * swipe.
     */
    private var swipeStartY = 0f
    /**
     * The time in milliseconds of the last chat message that passed moderation. It is zero until
     * then, so the first message is never throttled.
     */
    private var lastChatAt = 0L
    /**
     * Guards closePublisherRoom so the "close" request is sent at most once, even though both the
     * close dialog and onDestroy call it.
     */
    private var publisherClosed = false
    internal var mic = true
    private var camera = true
    internal var publisher = false
    private var autoModeration = true
    /**
     * The goal fields are shared by the publisher, who sets them in configureGiftGoal, and by
     * viewers, who receive them through a "goal" packet in showPacket. goalCurrent stays between 0
     * and goalTarget because every increment checks goalCurrent < goalTarget.
     */
    private var goalActive = false
    private var goalCurrent = 0
    private var goalTarget = 10
    private var goalGift = "Coração"
    private var goalIcon = "💖"
    private var goalAction = "Uma surpresa especial"

    /**
     * price is in coins. A price of 0 marks a free gift that uses the daily quota instead of
     * coins. premium selects the larger, longer, rotating animation and a different tile colour.
     */
    private data class Gift(val icon: String, val name: String, val price: Int, val premium: Boolean = false)

    /**
     * The order sets both the store grid layout and the goal spinner. The spinner keeps only the
     * paid entries, so its positions map back through the filtered list, not this one.
     */
    private val gifts = listOf(
        Gift("👏", "Aplausos", 0),
        Gift("✨", "Boas-vindas", 0),
        Gift("💜", "Carinho", 0),
        Gift("🌹", "Rosa", 10),
        Gift("💖", "Coração", 50),
        Gift("☕", "Café", 100),
        Gift("💎", "Diamante", 300),
        Gift("👑", "Coroa", 500, true),
        Gift("🚀", "Foguete", 1000, true),
        Gift("🏰", "Castelo", 3000, true),
        Gift("🦄", "Unicórnio", 5000, true),
        Gift("🐉", "Dragão", 10000, true),
        Gift("🌌", "Galáxia", 20000, true),
        Gift("🌠", "Universo", 30000, true)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /**
         * Read before buildUi because the layout, the renderer mirroring and the visible controls
         * all depend on the role.
         */
        publisher = intent.getBooleanExtra("publisher", false)
        autoModeration = intent.getBooleanExtra("auto_moderation", true)
        window.statusBarColor = 0xFF000000.toInt()
        window.navigationBarColor = 0xFF100B18.toInt()
        /**
         * refreshSocial must run after buildUi, because it writes into followButton, which only
         * exists once the viewer controls are built.
         */
        buildUi(); if (!publisher) refreshSocial()
        /**
         * The room is created after buildUi because initVideoRenderer needs the renderer view that
         * buildUi creates.
         */
        room = LiveKit.create(applicationContext)
        room.initVideoRenderer(renderer)
        connect()
    }

    private fun buildUi() {
        root = FrameLayout(this).apply { setBackgroundColor(0xFF000000.toInt()) }
        // Only the publisher's preview is mirrored, since it shows the local front camera. Viewers
        // see remote video unmirrored.
        renderer = SurfaceViewRenderer(this).apply { setMirror(publisher) }
        root.addView(renderer, FrameLayout.LayoutParams(-1, -1))
        // A full-screen tinted layer drawn over the video. It is not clickable, so touches pass
        // through to the views below.
        beautyOverlay = View(this).apply { visibility = View.GONE; isClickable = false }
        root.addView(beautyOverlay, FrameLayout.LayoutParams(-1, -1))
        // Re-applies the filter index saved by showBeautyFilters, so a publisher gets the last
        // chosen tint each time the screen opens.
        if (publisher) applyBeauty(getSharedPreferences("syralio", MODE_PRIVATE).getInt("live_filter", 0))

        val shade = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(34), dp(18), dp(20))
            // A vertical gradient that darkens the top and bottom edges behind the controls and
            // leaves the middle clear.
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0x99000000.toInt(), 0x00000000, 0xAA000000.toInt()))
        }
        root.addView(shade, FrameLayout.LayoutParams(-1, -1))

        val top = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        val brand = TextView(this).apply {
            // The publisher sees their own live title and a viewer sees the host name, each with a
            // fixed fallback when the extra is missing.
            val displayName = if (publisher) intent.getStringExtra("live_title") ?: "Seu palco" else intent.getStringExtra("host_name") ?: "Criador Syralio"
            text = "● AO VIVO  •  $displayName"
            setTextColor(0xFFFFFFFF.toInt()); textSize = 16f; setTypeface(typeface, Typeface.BOLD)
        }
        status = TextView(this).apply { text = "Conectando…"; setTextColor(0xFFFF8FB8.toInt()); textSize = 11f }
        top.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; addView(brand); addView(status)
        }, LinearLayout.LayoutParams(0, -2, 1f))
        if (!publisher) top.addView(button("⚑") { reportFromLive() })
        top.addView(button("✕") { confirmCloseLive() })
        shade.addView(top)
        if (!publisher) {
            val profileActions = LinearLayout(this).apply {
                gravity = Gravity.END
                setPadding(0, dp(8), 0, 0)
                // The click reads followingViewer at press time, so the same button follows or
                // unfollows depending on the last state returned by the server.
                val follow = button("➕") {
                    socialAction(if (followingViewer) "unfollow" else "follow")
                }
                followButton = follow
                addView(follow)
                addView(button("✉") { openPrivateMessages() })
                addView(button("⋮") { viewerUserMenu() })
            }
            shade.addView(profileActions)
        }

        goalPanel = TextView(this).apply {
            setTextColor(0xFFFFFFFF.toInt()); gravity = Gravity.CENTER; textSize = 11f
            setPadding(dp(12), dp(9), dp(12), dp(9)); background = rounded(0xAA321842.toInt(), 15f)
            // For the publisher the panel is a button that opens the goal dialog. For a viewer it
            // stays hidden until a goal arrives and updateGoalText shows it.
            if (publisher) { text = "🎯\nSugestão de presente"; setOnClickListener { configureGiftGoal() } } else visibility = View.GONE
        }
        // Publisher width starts at 105dp for the short prompt. updateGoalText later widens it to
        // 190dp once a goal is active.
        shade.addView(goalPanel, LinearLayout.LayoutParams(dp(if (publisher) 105 else 190), -2).apply { topMargin = dp(16) })
        // A weighted spacer pushes the chat log and input row to the bottom of the shade.
        shade.addView(Space(this), LinearLayout.LayoutParams(1, 0, 1f))

        chatLog = TextView(this).apply {
            text = "Bem-vindo à transmissão!\nSeja gentil e respeite a comunidade."
            setTextColor(0xFFFFFFFF.toInt()); textSize = 13f
            setPadding(dp(12), dp(10), dp(12), dp(10)); background = rounded(0x55000000, 16f)
        }
        shade.addView(chatLog, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })

        shade.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            message = EditText(this@LiveRoomActivity).apply {
                hint = "Diga algo legal…"; setHintTextColor(0xFFBBAFC0.toInt()); setTextColor(0xFFFFFFFF.toInt())
                setSingleLine(); textSize = 13f; background = rounded(0x661E1827, 22f); setPadding(dp(16), 0, dp(12), 0)
            }
            addView(message, LinearLayout.LayoutParams(0, dp(46), 1f))
            // Reads the field text before clearing it. The message is cleared even when send
            // rejects it for rate limiting or moderation.
            addView(button("➤") { send("chat", message.text.toString()); message.setText("") })
            addView(button("🎁") { showGiftStore() })
            // Likes go through send with type "like", so they skip the chat throttle and word
            // filter that apply only to "chat".
            addView(button("♥") { send("like", "curtiu a live ❤️") })
        })

        if (publisher) shade.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER; setPadding(0, dp(12), 0, 0)
            // Flips mic first, so the launched block sees the new desired state.
            addView(button("🎙") { mic = !mic; scope.launch(block = ToggleMicrophone(this@LiveRoomActivity)) })
            addView(button("⇄") {
                scope.launch(block = SwitchCamera(this@LiveRoomActivity))
                Toast.makeText(this@LiveRoomActivity, "Câmera frontal/traseira alternada", Toast.LENGTH_SHORT).show()
            })
            addView(button("✨") { showBeautyFilters() })
            addView(button("🚫") { promptManageUser() })
        })
        giftAnimation = TextView(this).apply {
            gravity = Gravity.CENTER; textSize = 68f; setTextColor(0xFFFFFFFF.toInt()); visibility = View.GONE
            setShadowLayer(18f, 0f, 4f, 0xFF7C4DFF.toInt())
        }
        root.addView(giftAnimation, FrameLayout.LayoutParams(-1, -1))
        setContentView(root)
    }

    private fun showGiftStore() {
        val sheet = Dialog(this).apply { requestWindowFeature(Window.FEATURE_NO_TITLE) }
        val panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(18), dp(16), dp(18), dp(18))
            background = rounded(0xFF181020.toInt(), 24f)
        }
        val prefs = getSharedPreferences("syralio", MODE_PRIVATE)
        panel.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(TextView(this@LiveRoomActivity).apply {
                text = "Presentes"; textSize = 21f; setTextColor(0xFFFFFFFF.toInt()); setTypeface(typeface, Typeface.BOLD)
            }, LinearLayout.LayoutParams(0, dp(48), 1f))
            addView(TextView(this@LiveRoomActivity).apply {
                // Shows the stored coin balance, falling back to 50000 when no balance has been
                // saved. For example, 50000 is shown as "50.000".
                text = "🪙 ${formatCoins(prefs.getInt("coins", 50000))}"; textSize = 14f; gravity = Gravity.CENTER
                setTextColor(0xFFFFD166.toInt()); background = rounded(0xFF2A2032.toInt(), 18f)
            }, LinearLayout.LayoutParams(dp(112), dp(38)))
        })
        panel.addView(TextView(this).apply {
            text = "GRÁTIS • CLÁSSICOS • PREMIUM"; textSize = 11f; setTextColor(0xFFFF8FB8.toInt())
            setPadding(0, dp(4), 0, dp(12))
        })
        // Four columns give four rows for the 14 gifts: 4, 4, 4 and 2.
        val grid = GridLayout(this).apply { columnCount = 4; alignmentMode = GridLayout.ALIGN_BOUNDS }
        gifts.forEach { gift ->
            grid.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                setPadding(dp(4), dp(7), dp(4), dp(7))
                background = rounded(if (gift.premium) 0xFF30204A.toInt() else 0xFF241A2D.toInt(), 15f)
                // Each tile passes the same sheet along, so chooseGift can dismiss it only after
                // the purchase checks pass.
                setOnClickListener { chooseGift(gift, sheet) }
                addView(TextView(this@LiveRoomActivity).apply {
                    text = gift.icon; textSize = 34f; gravity = Gravity.CENTER
                }, LinearLayout.LayoutParams(-1, dp(50)))
                addView(TextView(this@LiveRoomActivity).apply {
                    text = if (gift.price == 0) "GRÁTIS" else "🪙 ${formatCoins(gift.price)}"
                    textSize = 10f; gravity = Gravity.CENTER
                    setTextColor(if (gift.price == 0) 0xFF4DE0A8.toInt() else 0xFFFFD166.toInt())
                }, LinearLayout.LayoutParams(-1, dp(22)))
            }, GridLayout.LayoutParams().apply {
                // Width 0 with a column weight of 1f shares the row width equally among the four
                // columns.
                width = 0; height = dp(84); columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                setMargins(dp(3), dp(3), dp(3), dp(3))
            })
        }
        // The grid is wrapped in a fixed 380dp ScrollView so the bottom sheet keeps a bounded
        // height whatever the gift count.
        panel.addView(ScrollView(this).apply { addView(grid) }, LinearLayout.LayoutParams(-1, dp(380)))
        panel.addView(TextView(this).apply {
            text = "Presentes gratuitos: 5 por dia  •  Premium tem animação especial"
            textSize = 10f; gravity = Gravity.CENTER; setTextColor(0xFF9F93A8.toInt())
            setPadding(0, dp(10), 0, 0)
        })
        sheet.setContentView(panel)
        sheet.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            setLayout(-1, -2); setGravity(Gravity.BOTTOM)
        }
        // The full-width, wrap-height layout is applied again after show so it takes effect on the
        // shown dialog window.
        sheet.show(); sheet.window?.setLayout(-1, -2)
    }

    private fun chooseGift(gift: Gift, sheet: Dialog) {
        val prefs = getSharedPreferences("syralio", MODE_PRIVATE)
        if (gift.price == 0) {
            val today = java.time.LocalDate.now().toString()
            // The count is kept per calendar day. If the stored day is today, or there is no
            // stored day (the default is today), the stored count is used, starting at 5. Any
            // other day resets the count to 5. For example, a stored day of yesterday with 0 left
            // gives free = 5, which is then saved as 4 with today's date.
            val free = if (prefs.getString("free_gifts_day", today) == today) prefs.getInt("free_gifts", 5) else 5
            if (free <= 0) {
                Toast.makeText(this, "Você já usou os presentes gratuitos de hoje", Toast.LENGTH_SHORT).show()
                return
            }
            // Saves the decremented count together with today's date, so the next call compares
            // against the right day.
            prefs.edit().putInt("free_gifts", free - 1).putString("free_gifts_day", today).apply()
        } else {
            val coins = prefs.getInt("coins", 50000)
            if (coins < gift.price) {
                Toast.makeText(this, "Moedas insuficientes", Toast.LENGTH_SHORT).show()
                return
            }
            // Coins are deducted locally before the gift is sent. An unsaved balance starts at
            // 50000, so a 300-coin Diamante leaves 49700.
            prefs.edit().putInt("coins", coins - gift.price).apply()
        }
        // The sheet closes and the gift is broadcast and animated only after the quota or balance
        // check has passed and been saved.
        sheet.dismiss(); sendGift(gift); animateGift(gift)
    }

    private fun sendGift(gift: Gift) {
        val user = getSharedPreferences("syralio", MODE_PRIVATE).getString("name", "Usuário")
        // The body text is what the chat log shows. The separate gift, icon, price and premium
        // fields are what showPacket reads for goal progress and creator earnings.
        val packet = JSONObject().put("type", "gift").put("user", user).put("body", "enviou ${gift.name} ${gift.icon}")
            .put("gift", gift.name).put("icon", gift.icon).put("price", gift.price)
            .put("premium", gift.premium).toString()
        // Echoed locally with receivedFromNetwork false, so the sender's own screen never adds
        // creator earnings for this gift.
        showPacket(packet, false)
        // A viewer advances their own goal counter here, because their local echo above skips the
        // network-only counting branch in showPacket. The publisher never sends through this path
        // with a goal effect.
        if (!publisher && goalActive && gift.name == goalGift && goalCurrent < goalTarget) {
            goalCurrent++
            updateGoalText()
        }
        scope.launch {
            // Published reliably on the shared topic so other participants receive the same JSON
            // that was shown locally.
            room.localParticipant.publishData(
                packet.toByteArray(), reliability = DataPublishReliability.RELIABLE, topic = "syralio-events"
            )
        }
    }

    private fun animateGift(gift: Gift) {
        giftAnimation.apply {
            // Premium gifts use the larger 68sp text, while regular gifts shrink to 45sp.
            text = "${gift.icon}\n${gift.name}"; textSize = if (gift.premium) 68f else 45f
            visibility = View.VISIBLE; alpha = 0f; scaleX = .4f; scaleY = .4f
            val set = AnimatorSet().apply {
                playTogether(
                    ObjectAnimator.ofFloat(giftAnimation, "alpha", 0f, 1f, 1f, 0f),
                    ObjectAnimator.ofFloat(giftAnimation, "scaleX", .4f, 1.15f, 1f),
                    ObjectAnimator.ofFloat(giftAnimation, "scaleY", .4f, 1.15f, 1f),
                    ObjectAnimator.ofFloat(
                        giftAnimation,
                        "rotation",
                        if (gift.premium) -8f else 0f,
                        if (gift.premium) 8f else 0f,
                        0f
                    )
                )
                duration = if (gift.premium) 2600 else 1400
            }
            set.start()
            // Hides the view once the animation has had time to finish, using the same duration:
            // 2600 ms for premium and 1400 ms otherwise.
            postDelayed({ visibility = View.GONE }, set.duration)
        }
    }

    private fun updateGoalText() {
        // The isInitialized check lets this run even if a goal packet arrives before buildUi has
        // set goalPanel.
        if (::goalPanel.isInitialized && goalActive) {
            goalPanel.visibility = View.VISIBLE
            // Changing the width on the existing layout params needs requestLayout to take effect.
            goalPanel.layoutParams.width = dp(190)
            goalPanel.requestLayout()
            goalPanel.text =
                "🎯 META DO STREAMER\n$goalIcon $goalCurrent/$goalTarget $goalGift\n$goalAction"
        }
    }

    private fun configureGiftGoal() {
        // Only paid gifts can be goals. Their list index matches the spinner's labels, so
        // selectedItemPosition indexes paidGifts directly.
        val paidGifts = gifts.filter { it.price > 0 }
        val labels = paidGifts.map { "${it.icon} ${it.name} · ${it.price} moedas" }
        val giftChooser = Spinner(this).apply {
            adapter = ArrayAdapter(this@LiveRoomActivity, android.R.layout.simple_spinner_dropdown_item, labels)
        }
        // The picker starts at the current target (10 by default). The 1–50 range matches the
        // clamp that showPacket applies to received goals.
        val amount = NumberPicker(this).apply { minValue = 1; maxValue = 50; value = goalTarget }
        val actionInput = EditText(this).apply {
            hint = "O que fará ao atingir a meta?"
            setText(goalAction)
        }
        val sheet = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // These padding values are raw pixels, unlike the dp() values used elsewhere.
            setPadding(45, 8, 45, 0)
            addView(giftChooser)
            addView(TextView(this@LiveRoomActivity).apply { text = "Quantidade (máximo 50)" })
            addView(amount)
            addView(actionInput)
        }
        AlertDialog.Builder(this)
            .setTitle("Sugestão e meta de presente")
            .setView(sheet)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Publicar meta") { _, _ ->
                val gift = paidGifts[giftChooser.selectedItemPosition]
                goalGift = gift.name
                goalIcon = gift.icon
                goalTarget = amount.value
                // Publishing a goal always restarts progress at zero, even when the same gift and
                // target are chosen again.
                goalCurrent = 0
                goalAction = actionInput.text.toString().trim().ifBlank { "Uma surpresa especial" }
                goalActive = true
                updateGoalText()
                val payload = JSONObject().put("type", "goal").put("user", "Streamer")
                    .put("gift", goalGift).put("icon", goalIcon).put("target", goalTarget)
                    .put("current", goalCurrent).put("action", goalAction).put("body", "definiu uma meta").toString()
                // The payload carries current = 0, so viewers who receive it also reset their
                // counters.
                scope.launch(block = PublishGoal(this, payload))
            }
            .show()
    }

    private fun showBeautyFilters() {
        val filters = arrayOf("Sem filtro", "Natural automático", "Suavização", "Iluminado", "Tom quente", "Maquiagem automática")
        AlertDialog.Builder(this)
            .setTitle("Filtros e maquiagem")
            .setSingleChoiceItems(filters, getSharedPreferences("syralio", MODE_PRIVATE).getInt("live_filter", 0)) { dialog, which ->
                getSharedPreferences("syralio", MODE_PRIVATE).edit().putInt("live_filter", which).apply()
                applyBeauty(which)
                dialog.dismiss()
                Toast.makeText(this, "${filters[which]} aplicado", Toast.LENGTH_SHORT).show()
            }
            .show()
    }

    private fun applyBeauty(which: Int) {
        // Index 0 means no filter: the overlay is hidden and no colour is set.
        if (which == 0) return run { beautyOverlay.visibility = View.GONE }
        beautyOverlay.visibility = View.VISIBLE
        val color = when (which) {
            // Indices 1–5 match the order of the names in showBeautyFilters. Any index above 4
            // uses the last colour.
            1 -> 0x10FFD6CC; 2 -> 0x18FFD0DC; 3 -> 0x20FFF1C5
            4 -> 0x22FF9A62; else -> 0x20FF85B5
        }
        beautyOverlay.setBackgroundColor(color)
        // The view alpha multiplies the colour's own alpha. Only the last filter gets the stronger
        // 0.18.
        beautyOverlay.alpha = if (which == 5) .18f else .12f
    }

    private fun reportFromLive() {
        val reasons = arrayOf("🛡 Exploração ou abuso infantil", "🐾 Zoofilia ou abuso de animais", "⚠ Drogas ou venda de substâncias", "🔞 Nudez ou conteúdo sexual", "⛔ Violência ou ameaça", "💬 Assédio ou discurso de ódio", "💳 Golpe ou fraude", "📢 Spam", "© Violação de direitos autorais", "… Outro")
        val sheet = Dialog(this).apply { requestWindowFeature(Window.FEATURE_NO_TITLE) }
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        reasons.forEach { reason -> list.addView(TextView(this).apply {
            text = reason; textSize = 14f; setTextColor(0xFFFFFFFF.toInt()); setPadding(dp(16), dp(13), dp(16), dp(13)); background = rounded(0xFF281C32.toInt(), 12f)
            // Drops everything up to the first space, so "📢 Spam" becomes "Spam" and "… Outro"
            // becomes "Outro" before it is shown and reported.
            setOnClickListener { sheet.dismiss(); reportDetails(reason.substringAfter(' ')) }
        }, LinearLayout.LayoutParams(-1, dp(50)).apply { bottomMargin = dp(6) }) }
        val panel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(18), dp(20), dp(20)); background = rounded(0xFF160F1E.toInt(), 24f) }
        panel.addView(TextView(this).apply { text = "Denunciar transmissão"; textSize = 22f; setTextColor(0xFFFFFFFF.toInt()); setTypeface(typeface, Typeface.BOLD) })
        panel.addView(TextView(this).apply { text = "Sua denúncia é confidencial. Casos graves recebem prioridade."; textSize = 11f; setTextColor(0xFFBBAFC0.toInt()); setPadding(0, dp(5), 0, dp(14)) })
        // A fixed 500dp scroll area keeps the ten reasons scrollable on short screens.
        panel.addView(ScrollView(this).apply { addView(list) }, LinearLayout.LayoutParams(-1, dp(500)))
        sheet.setContentView(panel); sheet.show(); sheet.window?.apply { setBackgroundDrawableResource(android.R.color.transparent); setGravity(Gravity.BOTTOM); setLayout(-1, -2) }
    }

    private fun reportDetails(reason: String) {
        val details = EditText(this).apply { hint = "Descreva o que você observou (opcional)"; minLines = 3 }
        AlertDialog.Builder(this).setTitle("Confirmar denúncia").setMessage(reason).setView(details)
            .setNegativeButton("Cancelar", null).setPositiveButton("Enviar com prioridade") { _, _ ->
                val prefs = getSharedPreferences("syralio", MODE_PRIVATE)
                // The room id from the intent is sent as the report target, with an empty string
                // when it is missing. The server's response text is shown as-is in a long toast.
                SyralioApi.post(this, "report", mapOf(
                    "email" to (prefs.getString("email", "") ?: ""),
                    "target" to (intent.getStringExtra("room") ?: ""), "reason" to reason,
                    "details" to details.text.toString(), "source" to "live_viewer"
                )) { _, response -> Toast.makeText(this, response, Toast.LENGTH_LONG).show() }
            }.show()
    }

    /**
     * Set only in a viewer's buildUi, so it stays null for the publisher and the safe calls below
     * do nothing there.
     */
    private var followButton: TextView? = null
    /**
     * The last follow state the server returned for the stream owner. It decides whether the
     * follow button follows or unfollows.
     */
    private var followingViewer = false

    /**
     * Every social request sends the action, the signed-in email, the target and the stored coin
     * count. The target defaults to the stream owner's email, and the coin count defaults to 0.
     */
    private fun socialFields(action: String, target: String = intent.getStringExtra("owner_email") ?: ""): Map<String, String> {
        val prefs = getSharedPreferences("syralio", MODE_PRIVATE)
        return mapOf("action" to action, "from" to (prefs.getString("email", "") ?: ""),
            "to" to target, "coins" to prefs.getInt("coins", 0).toString())
    }

    private fun refreshSocial() {
        // Returns with no request when the owner email is missing or blank, so the button keeps
        // its initial "➕".
        val target = intent.getStringExtra("owner_email") ?: return
        if (target.isBlank()) return
        SyralioApi.postJson(this, "social", socialFields("status")) { _, json ->
            followingViewer = json.optBoolean("following")
            followButton?.text = if (followingViewer) "✓" else "➕"
        }
    }

    private fun socialAction(action: String, target: String = intent.getStringExtra("owner_email") ?: "") {
        if (target.isBlank()) {
            Toast.makeText(this, "Usuário indisponível", Toast.LENGTH_SHORT).show()
            return
        }
        // The server's message is always shown. The follow state and the button icon change only
        // when the call reports success.
        SyralioApi.postJson(this, "social", socialFields(action, target)) { ok, json ->
            Toast.makeText(this, json.optString("message"), Toast.LENGTH_SHORT).show()
            if (ok) {
                followingViewer = json.optBoolean("following")
                followButton?.text = if (followingViewer) "✓" else "➕"
            }
        }
    }

    private fun openPrivateMessages() {
        val target = intent.getStringExtra("owner_email") ?: ""
        if (target.isBlank()) {
            Toast.makeText(this, "Perfil do streamer indisponível", Toast.LENGTH_SHORT).show()
            return
        }
        startActivity(Intent(this, MessagesActivity::class.java)
            .putExtra("target_email", target)
            .putExtra("target_name", intent.getStringExtra("host_name") ?: "Streamer"))
    }

    private fun viewerUserMenu() {
        val target = intent.getStringExtra("owner_email") ?: ""
        // Fetches the block status first, so the second menu item can offer block or unblock to
        // match the server's state.
        SyralioApi.postJson(this, "social", socialFields("status", target)) { _, json ->
            val blocked = json.optBoolean("blocked")
            AlertDialog.Builder(this)
                .setTitle(intent.getStringExtra("host_name") ?: "Streamer")
                .setItems(arrayOf("Abrir conversa", if (blocked) "Desbloquear usuário" else "Bloquear usuário", "Denunciar transmissão")) { _, which ->
                    when (which) {
                        0 -> openPrivateMessages()
                        // Unblocking happens at once, while blocking goes through the confirmation
                        // dialog first.
                        1 -> if (blocked) socialAction("unblock", target) else confirmBlock(target)
                        else -> reportFromLive()
                    }
                }.show()
        }
    }

    private fun confirmBlock(target: String) {
        AlertDialog.Builder(this).setTitle("Bloquear usuário?")
            .setMessage("Vocês não poderão trocar mensagens até o desbloqueio.")
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Bloquear") { _, _ -> socialAction("block", target) }.show()
    }

    private fun promptManageUser() {
        val email = EditText(this).apply { hint = "E-mail do usuário" }
        AlertDialog.Builder(this).setTitle("Bloquear ou desbloquear usuário").setView(email)
            .setNegativeButton("Cancelar", null).setPositiveButton("Continuar") { _, _ ->
                val target = email.text.toString().trim()
                // The email is only trimmed, not checked. An empty field still sends a status
                // request with an empty target.
                SyralioApi.postJson(this, "social", socialFields("status", target)) { _, json ->
                    val blocked = json.optBoolean("blocked")
                    AlertDialog.Builder(this).setTitle(target)
                        .setItems(arrayOf(if (blocked) "Desbloquear" else "Bloquear", "Abrir mensagens")) { _, which ->
                            if (which == 0) if (blocked) socialAction("unblock", target) else confirmBlock(target)
                            else startActivity(Intent(this, MessagesActivity::class.java)
                                .putExtra("target_email", target).putExtra("target_name", target.substringBefore('@')))
                        }.show()
                }
            }.show()
    }

    /**
     * Values below 1000 print plainly. Larger ones get US grouping with commas swapped for dots,
     * so 30000 becomes "30,000" and then "30.000".
     */
    private fun formatCoins(value: Int): String = if (value >= 1000) {
        "%,d".format(Locale.US, value).replace(',', '.')
    } else value.toString()

    /**
     * The whole join runs in one coroutine on the main scope. Any exception from fetching the
     * token or connecting lands in the catch and is reported on status.
     */
    private fun connect() = scope.launch {
        try {
            val roomName = intent.getStringExtra("room") ?: "syralio-palco"
            val identity = intent.getStringExtra("identity") ?: "convidado"
            // The token request runs on the IO dispatcher, so the blocking network call never runs
            // on the main thread.
            val credentials = withContext(Dispatchers.IO, FetchRoomToken(this@LiveRoomActivity, roomName, identity))
            // A child coroutine is started before room.connect, so event collection is already
            // running while the connection is made. Tracks already listed are attached first.
            launch {
                room.remoteParticipants.values.forEach { participant ->
                    participant.trackPublications.values.forEach { publication ->
                        publication.track?.let(::attach)
                    }
                }
                CollectRoomEvents(this@LiveRoomActivity).invoke(this)
            }
            // first and second of the pair are passed to Room.connect as the server URL and the
            // access token.
            room.connect(credentials.first, credentials.second)
            // The count adds one to the remote participants to include this device. For example, 3
            // remote participants shows "4 online".
            status.text = "Conectado  •  ${room.remoteParticipants.size + 1} online"
            if (!publisher) {
                // A viewer shows only the camera track of the first remote participant found, if
                // it has one yet.
                room.remoteParticipants.values.firstOrNull()
                    ?.getTrackPublication(Track.Source.CAMERA)?.track?.let(::attach)
            } else {
                // The publisher turns the mic and camera on after connecting, then previews its
                // own camera track in the same renderer that viewers' video would use.
                room.localParticipant.setMicrophoneEnabled(true)
                room.localParticipant.setCameraEnabled(true)
                room.localParticipant.getTrackPublication(Track.Source.CAMERA)
                    ?.track?.let { if (it is VideoTrack) attach(it) }
                // post runs the first heartbeat right away. Each run then reschedules itself every
                // 30 seconds.
                heartbeatHandler.post(heartbeat)
            }
        } catch (error: Exception) {
            status.text = "Servidor offline — execute start-dev.ps1"
            Toast.makeText(this@LiveRoomActivity, error.message ?: "Falha ao conectar", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Non-video tracks, such as audio, are ignored. Every video track passed in is added to the
     * one shared renderer.
     */
    internal fun attach(track: Track) { if (track is VideoTrack) track.addRenderer(renderer) }

    private fun send(type: String, body: String) {
        // Blank bodies, including whitespace only, are dropped before any throttling, so they
        // never reset lastChatAt.
        if (body.isBlank()) return
        if (type == "chat" && autoModeration) {
            val now = System.currentTimeMillis()
            // Chat messages less than 900 ms after the last accepted one are rejected. For
            // example, a message sent at 1000 ms after one sent at 500 ms is refused.
            if (now - lastChatAt < 900) {
                Toast.makeText(this, "Aguarde um instante antes de enviar outra mensagem", Toast.LENGTH_SHORT).show()
                return
            }
            if (isBlockedText(body)) {
                Toast.makeText(this, "Mensagem bloqueada pela moderação automática", Toast.LENGTH_LONG).show()
                return
            }
            // The timestamp moves only after a message passes both checks, so rejected attempts do
            // not extend the wait.
            lastChatAt = now
        }
        val user = getSharedPreferences("syralio", MODE_PRIVATE).getString("name", "Usuário")
        val packet = JSONObject().put("type", type).put("user", user).put("body", body).toString()
        // Every sent packet is shown locally first, marked as not from the network, and then
        // published.
        showPacket(packet, false)
        scope.launch { room.localParticipant.publishData(packet.toByteArray(), reliability = DataPublishReliability.RELIABLE, topic = "syralio-events") }
    }

    private fun isBlockedText(value: String): Boolean {
        // Strip accents so that variants like "ameaça" match "ameaca".
        val normalized = Normalizer.normalize(value.lowercase(Locale.ROOT), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
        // Matching is a plain substring test on the lowered, accent-free text, so a term also
        // matches when it sits inside a longer word.
        val denied = listOf("pornografia", "nudez", "menor de idade", "pix agora", "whatsapp privado", "ameaca", "odio")
        return denied.any { target -> normalized.contains(target) }
    }

    internal fun showPacket(raw: String, receivedFromNetwork: Boolean) {
        // runCatching drops any packet that is not valid JSON or lacks "type", "user" or "body". A
        // goal update applied before the failing line stays applied.
        runCatching {
            val json = JSONObject(raw)
            if (json.getString("type") == "goal") {
                goalActive = true
                goalGift = json.optString("gift", goalGift)
                goalIcon = json.optString("icon", goalIcon)
                // The target is clamped to 1–50 whatever the sender put in, so a received target
                // of 0 becomes 1 and 80 becomes 50.
                goalTarget = json.optInt("target", goalTarget).coerceIn(1, 50)
                goalCurrent = json.optInt("current", 0)
                goalAction = json.optString("action", goalAction)
                updateGoalText()
            }
            // Earnings and goal progress from gifts count only for paid gifts received from the
            // network. Free gifts and the local echo never reach this branch.
            if (receivedFromNetwork && json.getString("type") == "gift" && json.optInt("price", 0) > 0) {
                val gross = json.optInt("price", 0)
                // The creator keeps 35% of each paid gift.
                val creatorShare = gross * 35 / 100
                val store = getSharedPreferences("syralio", MODE_PRIVATE)
                // Only the publisher records earnings. Gross and share totals are each added to.
                // creator_tokens starts from creator_gift_coins, read before this edit is saved,
                // when it has no value of its own.
                if (publisher) store.edit().putInt("creator_gift_gross_coins", store.getInt("creator_gift_gross_coins", 0) + gross)
                    .putInt("creator_gift_coins", store.getInt("creator_gift_coins", 0) + creatorShare)
                    .putInt("creator_tokens", store.getInt("creator_tokens", store.getInt("creator_gift_coins", 0)) + creatorShare).apply()
                // Viewers also count network gifts toward the goal here, so every screen following
                // the goal advances for each matching paid gift, up to goalTarget.
                if (json.optString("gift") == goalGift && goalCurrent < goalTarget) {
                    goalCurrent++
                    updateGoalText()
                }
            }
            // Chat lines show as "user: body". Other types join user and body with a space, so a
            // like reads as a sentence.
            val line = if (json.getString("type") == "chat") "${json.getString("user")}: ${json.getString("body")}"
            else "${json.getString("user")} ${json.getString("body")}"
            // Keeps the last three existing lines plus the new one, so the log never shows more
            // than four lines.
            chatLog.text = (chatLog.text.toString().lines().takeLast(3) + line).joinToString("\n")
        }
    }

    private fun closePublisherRoom() {
        if (publisher && !publisherClosed) {
            publisherClosed = true
            // Stops the heartbeat before asking the server to close, so no heartbeat follows the
            // close request.
            heartbeatHandler.removeCallbacks(heartbeat)
            SyralioApi.post(this, "room", mapOf(
                "room" to (intent.getStringExtra("room") ?: ""), "action" to "close"
            )) { _, _ -> }
        }
    }

    private fun confirmCloseLive() {
        AlertDialog.Builder(this)
            .setTitle(if (publisher) "Encerrar transmissão?" else "Sair da transmissão?")
            .setMessage(if (publisher) "Tem certeza que deseja encerrar esta live? Todos os espectadores serão desconectados." else "Tem certeza que deseja sair desta live?")
            .setNegativeButton("Continuar na live", null)
            .setPositiveButton(if (publisher) "Encerrar live" else "Sair") { _, _ ->
                closePublisherRoom()
                // For the publisher, the close request is sent before finish. onDestroy then calls
                // closePublisherRoom again, and the publisherClosed flag turns that second call
                // into a no-op.
                finish()
            }
            .show()
    }

    /**
     * Back presses go through the same confirmation as the ✕ button instead of leaving at once.
     */
    @Deprecated("Deprecated in Android")
    override fun onBackPressed() = confirmCloseLive()

    /**
     * A blocking HTTP call that has to run off the main thread. It returns the server URL and
     * token as the first and second items of the pair.
     */
    internal fun fetchToken(room: String, identity: String, publisher: Boolean): Pair<String, String> {
        val owner = getSharedPreferences("syralio", MODE_PRIVATE).getString("email", "") ?: ""
        // Every value is URL-encoded. The host falls back to the identity without its last
        // "-suffix", so "Espectador-4821" becomes "Espectador".
        val query = "room=${enc(room)}&identity=${enc(identity)}&publisher=$publisher&host=${enc(intent.getStringExtra("host_name") ?: identity.substringBeforeLast('-'))}&title=${enc(intent.getStringExtra("live_title") ?: "Ao vivo agora")}&category=${enc(intent.getStringExtra("live_category") ?: "Conversa")}&owner=${enc(owner)}"
        val connection = URL(SyralioApi.url("https://streamhub.example/api/token?$query")).openConnection() as HttpURLConnection
        // The connect and read timeouts are each capped at 5 seconds, so an unreachable backend
        // fails quickly into connect's catch block.
        connection.connectTimeout = 5000
        connection.readTimeout = 5000
        // Any non-2xx status throws with the code in the message. connect shows that message in a
        // toast.
        if (connection.responseCode !in 200..299) {
            throw IllegalStateException("Backend respondeu ${connection.responseCode}")
        }
        val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        // getString throws JSONException when "url" or "token" is missing, which also ends in
        // connect's catch block.
        return json.getString("url") to json.getString("token")
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Viewers swipe up to jump to another live room.
        if (!publisher) {
            // Only a viewer tracks swipes, and the event is still passed on, so buttons and the
            // text field receive every touch as usual.
            if (ev.action == MotionEvent.ACTION_DOWN) swipeStartY = ev.y
            // A lift more than 140dp above the press point counts as a swipe up. Downward or
            // shorter moves are ignored.
            if (ev.action == MotionEvent.ACTION_UP && swipeStartY - ev.y > dp(140)) nextSuggestedLive()
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun nextSuggestedLive() {
        // A plain thread is used because URL.readText blocks. Every UI update goes back through
        // runOnUiThread.
        Thread {
            runCatching {
                val rooms = JSONObject(URL(SyralioApi.url("https://streamhub.example/api/rooms")).readText())
                    .getJSONArray("rooms")
                val current = intent.getStringExtra("room")
                var next: String? = null
                var host = "Criador Syralio"
                var title = "Ao vivo agora"
                var owner = ""
                // Takes the first room in server order whose id differs from the current one. A
                // list that holds only the current room leaves next null.
                for (index in 0 until rooms.length()) {
                    val item = rooms.getJSONObject(index)
                    if (item.getString("id") != current) {
                        next = item.getString("id")
                        host = item.optString("host", host)
                        title = item.optString("title", title)
                        // A missing owner becomes an empty string. In the new screen that hides
                        // nothing, but it makes follow and messages report the user as
                        // unavailable.
                        owner = item.optString("owner", "")
                        break
                    }
                }
                runOnUiThread {
                    if (next == null) Toast.makeText(this, "Não há outra live online neste momento", Toast.LENGTH_SHORT).show()
                    else {
                        startActivity(Intent(this, LiveRoomActivity::class.java).apply {
                            putExtra("publisher", false); putExtra("room", next)
                            // The new identity is the saved name plus the last four digits of the
                            // current millisecond time, for example "Espectador-4821". This keeps
                            // repeated joins from reusing one identity.
                            putExtra("identity", getSharedPreferences("syralio", MODE_PRIVATE).getString("name", "Espectador") + "-" + System.currentTimeMillis().toString().takeLast(4))
                            putExtra("host_name", host); putExtra("live_title", title)
                            putExtra("owner_email", owner)
                        })
                        // Finishing this screen runs its onDestroy, which disconnects and releases
                        // the old room.
                        finish()
                    }
                }
            }.onFailure { runOnUiThread { Toast.makeText(this, "Não foi possível buscar outras lives", Toast.LENGTH_SHORT).show() } }
        }.start()
    }

    private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")

    /**
     * Sets its own 46dp LinearLayout params with a start margin. Callers that pass other layout
     * params, or add the view to a non-LinearLayout parent, replace them.
     */
    private fun button(label: String, action: () -> Unit) = TextView(this).apply {
        text = label; gravity = Gravity.CENTER; textSize = 19f; setTextColor(0xFFFFFFFF.toInt())
        background = rounded(0x661E1827, 24f); setOnClickListener { action() }
        layoutParams = LinearLayout.LayoutParams(dp(46), dp(46)).apply { setMarginStart(dp(7)) }
    }

    /**
     * The radius is given in dp and converted to pixels here, so callers pass design sizes such as
     * 24f.
     */
    private fun rounded(color: Int, radius: Float) = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(radius).toFloat()
    }

    /**
     * Converts dp to pixels by truncation. At a density of 2.75, dp(46) gives 126.5, which becomes
     * 126.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    private fun dp(value: Float) = (value * resources.displayMetrics.density).toInt()

    override fun onDestroy() {
        closePublisherRoom()
        // Clears every pending callback on the handler, not only the heartbeat, before the room is
        // torn down.
        heartbeatHandler.removeCallbacksAndMessages(null)
        // The order is disconnect, then release, then cancel the scope. Any coroutine still
        // running is cancelled only after the room it uses has shut down.
        room.disconnect(); room.release(); scope.cancel(); super.onDestroy()
    }
}
