/*
 * Shows one conversation between the saved user email and the target email passed in the intent,
 * and lets the user send messages to it. onCreate builds the header, a scrolling list and an input
 * bar, then calls load. send posts the text and, on success, clears the input and calls load
 * again, so the list is always rebuilt from the server's reply and never appended locally. Both
 * requests go to the messages endpoint and differ only in their action field.
 */
package com.syralio.live

import android.app.Activity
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

class MessagesActivity : Activity() {
    private lateinit var list: LinearLayout
    private lateinit var input: EditText
    /**
     * Lazy, so it is read on first use inside onCreate or a request, when preferences are
     * available. A missing email becomes an empty string.
     */
    private val me by lazy { getSharedPreferences("syralio", MODE_PRIVATE).getString("email", "") ?: "" }
    /**
     * A missing target becomes an empty string and is still sent as "to".
     */
    private val target by lazy { intent.getStringExtra("target_email") ?: "" }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        window.statusBarColor = 0xFF100B18.toInt()
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(18), dp(16), dp(14)); setBackgroundColor(0xFF100B18.toInt()) }
        // The header shows the target's name, or the target email when no name was passed.
        root.addView(label("‹  ${intent.getStringExtra("target_name") ?: target}", 21f, true).apply { setOnClickListener { finish() } }, LinearLayout.LayoutParams(-1, dp(52)))
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(ScrollView(this).apply { addView(list) }, LinearLayout.LayoutParams(-1, 0, 1f))
        val bar = LinearLayout(this)
        input = EditText(this).apply { hint = "Escreva uma mensagem…"; setTextColor(Color.WHITE); setHintTextColor(0xFF9F93A8.toInt()); background = round(0xFF241A2D.toInt()) }
        bar.addView(input, LinearLayout.LayoutParams(0, dp(48), 1f))
        bar.addView(Button(this).apply { text = "➤"; setTextColor(Color.WHITE); background = round(0xFFFF4D8D.toInt()); setOnClickListener { send() } }, LinearLayout.LayoutParams(dp(56), dp(48)).apply { leftMargin = dp(8) })
        root.addView(bar); setContentView(root)
        // Must run after list exists, because the callback writes into it.
        load()
    }

    private fun load() {
        SyralioApi.postJson(this, "messages", mapOf("from" to me, "to" to target, "action" to "list")) { ok, j ->
            list.removeAllViews()
            // The list was already cleared above, so a failed reload also hides the messages shown
            // before.
            if (!ok) { list.addView(label(j.optString("message"), 14f, false)); return@postJson }
            val arr = j.optJSONArray("messages")
            // A missing array and an empty array both lead to the same greeting prompt.
            if (arr == null || arr.length() == 0) { list.addView(label("Nenhuma mensagem ainda. Diga olá!", 14f, false)); return@postJson }
            for (i in 0 until arr.length()) {
                // Sender and user are compared ignoring letter case, so an address that differs
                // only in case still counts as the user's own.
                val m = arr.getJSONObject(i); val mine = m.optString("from").equals(me, true)
                // The user's own messages sit at the end side with a distinct colour, and the
                // other person's at the start side.
                list.addView(label(m.optString("text"), 15f, false).apply { setPadding(dp(14), dp(10), dp(14), dp(10)); background = round(if (mine) 0xFF5A35A5.toInt() else 0xFF241A2D.toInt()) },
                    LinearLayout.LayoutParams(-2, -2).apply { gravity = if (mine) Gravity.END else Gravity.START; topMargin = dp(8) })
            }
        }
    }

    private fun send() {
        // Trimmed first, so input that is only whitespace sends nothing and makes no request.
        val text = input.text.toString().trim(); if (text.isEmpty()) return
        // On failure the typed text stays in the field and the server's message is shown as a
        // toast, so the user can retry.
        SyralioApi.postJson(this, "messages", mapOf("from" to me, "to" to target, "action" to "send", "text" to text)) { ok, j ->
            if (ok) { input.setText(""); load() } else Toast.makeText(this, j.optString("message"), Toast.LENGTH_LONG).show()
        }
    }

    private fun label(s: String, size: Float, bold: Boolean) = TextView(this).apply { text = s; textSize = size; setTextColor(Color.WHITE); if (bold) setTypeface(typeface, Typeface.BOLD) }
    private fun round(c: Int) = GradientDrawable().apply { setColor(c); cornerRadius = dp(18).toFloat() }
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
