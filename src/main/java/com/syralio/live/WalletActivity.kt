/*
 * Builds a wallet screen entirely in code from values kept in the "syralio" SharedPreferences. It
 * shows the coin balance, a supporter level derived from lifetime recharged coins, and the
 * recharge packs, plus gift earnings, withdrawals and referral tokens for verified creators.
 * render() rebuilds the whole view tree and is called again after each preference change, so the
 * screen shows stored values rather than cached fields. A recharge credits coins plus level-up
 * rewards locally and then reports to SyralioApi. A withdrawal locks coins in preferences before
 * posting and releases them if the post reports failure.
 */
package com.syralio.live

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.sqrt

/**
 * Keeps no balances in fields: every amount is read from preferences inside render() or inside the
 * dialog callbacks.
 */
class WalletActivity : Activity() {
    /**
     * Each Triple is (coins, displayed price, bonus label). The price string is only shown and
     * forwarded to the API, never parsed. An empty label means no bonus line is added to that
     * tile.
     */
    private val packs = listOf(
        Triple(200, "R$ 13,00", ""), Triple(450, "R$ 25,00", "10% bônus"),
        Triple(950, "R$ 50,00", "23% bônus"), Triple(2000, "R$ 99,00", "31% bônus"),
        Triple(5200, "R$ 249,00", "35% bônus"), Triple(11000, "R$ 499,00", "42% bônus")
    )
    private val usdBrlRate = 5.0
    /**
     * With a rate of 5.0, the US$ 20 minimum becomes 100.0 BRL, and every withdrawal check
     * compares against this value.
     */
    private val minimumWithdrawalBrl = usdBrlRate * 20.0
    /**
     * Reassigned on every render(), so it always points at the container of the most recently
     * built screen.
     */
    private lateinit var content: LinearLayout

    /**
     * The status bar uses the same color as the scroll background set in render().
     */
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); window.statusBarColor = 0xFF100B18.toInt(); render() }

    /**
     * Builds a fresh ScrollView and replaces the whole content view at the end, so calling it
     * again is how the screen refreshes after any change.
     */
    private fun render() {
        val scroll = ScrollView(this).apply { setBackgroundColor(0xFF100B18.toInt()) }
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(28), dp(20), dp(36)) }
        scroll.addView(content)

        content.addView(LinearLayout(this).apply {
            // addView returns Unit, so also runs after the back arrow is added; getChildAt(0) is
            // that arrow, and tapping it closes the activity.
            addView(label("‹", 30f, Color.WHITE, false), LinearLayout.LayoutParams(dp(45), dp(52))).also { getChildAt(0).setOnClickListener { finish() } }
            addView(label("Carteira", 23f, Color.WHITE, true), LinearLayout.LayoutParams(0, dp(52), 1f))
        })

        val prefs = getSharedPreferences("syralio", MODE_PRIVATE)
        // The default of 50000 is used when the key is absent, and recharge and token conversion
        // read with the same default, so all three agree.
        val coins = prefs.getInt("coins", 50000)
        val spentTotal = prefs.getInt("lifetime_recharge_coins", 0)
        // The level is recomputed from the lifetime recharge total here; the stored spender_level
        // value is not read.
        val level = levelFor(spentTotal)
        content.addView(balance("🪙", "Saldo de moedas", fmt(coins), 0xFF5A35A5.toInt()), LinearLayout.LayoutParams(-1, dp(108)))

        content.addView(section("Seu nível de apoiador"))
        val nextLevel = if (level < 50) thresholdFor(level + 1) else spentTotal
        val prevLevel = if (level > 0) thresholdFor(level) else 0
        // Example: a total of 1000 gives level 2, prev = 800 and next = 1800, so 100*200/1000 =
        // 20%. The Long product avoids Int overflow, and coerceAtLeast(1) guards the division.
        // Level 50 is fixed at 100 because nextLevel then equals spentTotal.
        val progress = if (level >= 50) 100 else (100L * (spentTotal - prevLevel) / (nextLevel - prevLevel).coerceAtLeast(1)).toInt()
        content.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(14), dp(16), dp(14)); background = round(0xFF241A2D.toInt(), 16f)
            addView(label("LEVEL $level  ${badgeFor(level)}", 20f, Color.WHITE, true))
            addView(ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100; setProgress(progress, false) }, LinearLayout.LayoutParams(-1, dp(14)).apply { topMargin = dp(10) })
            // The remaining amount is clamped at 0, so the text never shows a negative number of
            // coins.
            addView(label(if (level >= 50) "Nível máximo alcançado" else "${fmt((nextLevel - spentTotal).coerceAtLeast(0))} moedas em recargas para o level ${level + 1}", 11f, 0xFFBBAFC0.toInt(), false).apply { setPadding(0, dp(8), 0, 0) })
        }, LinearLayout.LayoutParams(-1, dp(112)))

        content.addView(section("Próximos benefícios"))
        // Lists at most three upcoming level rewards, or a single "all unlocked" row once nothing
        // is above the current level.
        benefitsFor(level).forEach { (title, value) -> content.addView(info(title, value)) }

        content.addView(section("Recarregar moedas"))
        content.addView(label("O nível sobe conforme o total de recargas. Cada novo level concede moedas e benefícios permanentes.", 11f, 0xFF9F93A8.toInt(), false).apply { setPadding(0,0,0,dp(10)) })
        content.addView(GridLayout(this).apply {
            // Two columns with zero width and weight 1f split each row evenly, so the six packs
            // form three rows.
            columnCount = 2
            packs.forEachIndexed { index, pack ->
                addView(LinearLayout(context).apply {
                    // Only the pack at index 3 (2000 coins) gets the alternate background color.
                    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; background = round(if (index == 3) 0xFF4B2875.toInt() else 0xFF241A2D.toInt(), 16f)
                    // Each tile captures its own pack, so the dialog shows that pack's coin count
                    // and price.
                    setOnClickListener { recharge(pack.first, pack.second) }
                    addView(label("🪙 ${fmt(pack.first)}", 17f, Color.WHITE, true))
                    addView(label(pack.second, 13f, 0xFFFFD166.toInt(), true))
                    if (pack.third.isNotEmpty()) addView(label(pack.third, 10f, 0xFF4DE0A8.toInt(), true))
                }, GridLayout.LayoutParams().apply { width = 0; height = dp(92); columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f); setMargins(dp(4), dp(4), dp(4), dp(4)) })
            }
        })

        val requested = prefs.getBoolean("creator_requested", false)
        // Creator features need both the verified flag and a KYC status of exactly "approved"; a
        // pending status alone is not enough.
        val creator = prefs.getBoolean("is_verified_creator", false) && prefs.getString("kyc_status", "") == "approved"

        // Shown only to users who asked to become creators but are not yet approved; the status
        // line separates "pending" from any other KYC value.
        if (requested && !creator) {
            content.addView(section("Ativar carteira de criador"))
            content.addView(info("Status", if (prefs.getString("kyc_status", "") == "pending") "Documentos em análise" else "Verificação necessária"))
            content.addView(action("Verificar identidade e cadastrar Pix") {
                startActivity(Intent(this, VerificationActivity::class.java))
            })
        }

        if (creator) {
            val approvedGiftCoins = prefs.getInt("creator_gift_coins", 0)
            // Without a stored gross value, estimate it from the creator's 35% share
            val giftVolume = prefs.getInt("creator_gift_gross_coins", if (approvedGiftCoins > 0) (approvedGiftCoins / 0.35).toInt() else 0)
            val locked = prefs.getInt("creator_withdrawal_locked_coins", 0)
            // Coins already locked by pending withdrawals are subtracted, and the result is
            // floored at 0 so the balance never shows as negative.
            val availableCoins = (approvedGiftCoins - locked).coerceAtLeast(0)
            val availableBrl = creatorMoneyValue(availableCoins)
            val tokens = prefs.getInt("referral_tokens", 0)
            content.addView(section("Carteira do criador"))
            content.addView(info("Presentes recebidos", "${fmt(giftVolume)} moedas"))
            content.addView(info("Sua participação", "35% · ${fmt(approvedGiftCoins)} moedas"))
            content.addView(info("Saldo disponível", money(availableBrl)))
            content.addView(info("Valor estimado", money(availableBrl)))

            content.addView(section("Meta mínima de saque"))
            content.addView(info("Meta por solicitação", "US$ 20,00 = ${money(minimumWithdrawalBrl)}"))
            // Example: 1000 available coins are worth 65.00 BRL, so 65 / 100 gives 65%. The value
            // is clamped to 0..100 for the bar.
            val goalPercent = ((availableBrl / minimumWithdrawalBrl) * 100).toInt().coerceIn(0, 100)
            content.addView(ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
                max = 100; setProgress(goalPercent, false)
            }, LinearLayout.LayoutParams(-1, dp(16)).apply { topMargin = dp(8) })
            content.addView(label(
                if (availableBrl >= minimumWithdrawalBrl) "Meta atingida — saque disponível"
                else "Faltam ${money(minimumWithdrawalBrl - availableBrl)} para liberar",
                11f,
                if (availableBrl >= minimumWithdrawalBrl) 0xFF4DE0A8.toInt() else 0xFFFFD166.toInt(),
                true
            ).apply { setPadding(dp(2), dp(8), dp(2), dp(3)) })

            content.addView(action(
                if (availableBrl >= minimumWithdrawalBrl) "Solicitar saque via Pix" else "Saque bloqueado até atingir US$ 20"
            ) {
                // The whole available balance captured at render time is requested; the button
                // stays but shows a toast while below the minimum.
                if (availableBrl >= minimumWithdrawalBrl) requestWithdrawal(availableCoins, availableBrl)
                else toast("A meta mínima ainda não foi atingida")
            })

            // Appears only while some coins are locked, valued at the same coin-to-BRL rate.
            if (locked > 0) {
                content.addView(info("Em análise para pagamento", creatorMoney(locked)))
            }
            content.addView(action("Pix e dados de pagamento") { startActivity(Intent(this, VerificationActivity::class.java)) })

            content.addView(section("Indicações"))
            content.addView(info("Tokens", fmt(tokens)))
            content.addView(action("Converter tokens em moedas") {
                // Tokens convert 1:1 into coins, the token count is reset to 0, and render()
                // refreshes both figures.
                if (tokens > 0) {
                    prefs.edit()
                        .putInt("coins", prefs.getInt("coins", 50000) + tokens)
                        .putInt("referral_tokens", 0).apply()
                    render()
                } else toast("Sem tokens disponíveis")
            })
        }
        content.addView(section("Regras"))
        listOf(
            "Cada saque exige novamente o mínimo de US$ 20 em saldo disponível.",
            "Cotação operacional desta versão: US$ 1 = ${money(usdBrlRate)}.",
            "O criador recebe 35% do valor dos presentes pagos.",
            "Presentes gratuitos não geram saldo para saque.",
            "Solicitações passam por análise administrativa e verificação do Pix."
        ).forEach { content.addView(label("• $it", 11f, 0xFFBBAFC0.toInt(), false).apply { setPadding(dp(2),dp(5),dp(2),dp(5)) }) }
        setContentView(scroll)
    }
    /**
     * Receives the coin amount and its BRL value computed in render(); nothing changes until the
     * user confirms.
     */
    private fun requestWithdrawal(coins: Int, value: Double) {
        AlertDialog.Builder(this)
            .setTitle("Confirmar solicitação de saque")
            .setMessage("Valor estimado: ${money(value)}\nMeta mínima: US$ 20,00\n\nO pagamento será enviado ao Pix verificado após aprovação administrativa.")
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Solicitar") { _, _ ->
                val prefs = getSharedPreferences("syralio", MODE_PRIVATE)
                // Lock the coins while the request is pending; they are released if it fails
                prefs.edit().putInt(
                    "creator_withdrawal_locked_coins",
                    prefs.getInt("creator_withdrawal_locked_coins", 0) + coins
                ).apply()
                // The request is sent with the coins already locked, so a second render during the
                // request already shows them as unavailable.
                SyralioApi.post(this, "payment", mapOf(
                    "email" to (prefs.getString("email", "") ?: ""),
                    "kind" to "creator_withdrawal",
                    "coins" to coins.toString(),
                    "amount_brl" to money(value),
                    "minimum_usd" to "20.00",
                    "rate_usd_brl" to String.format(Locale.US, "%.2f", usdBrlRate),
                    "status" to "pending_admin"
                )) { ok, message ->
                    toast(message)
                    // On failure the same amount is unlocked again, floored at 0. On success the
                    // lock stays in place.
                    if (!ok) {
                        prefs.edit().putInt(
                            "creator_withdrawal_locked_coins",
                            (prefs.getInt("creator_withdrawal_locked_coins", 0) - coins).coerceAtLeast(0)
                        ).apply()
                    }
                    // Re-rendering after either outcome updates the available balance and the "in
                    // review" row.
                    render()
                }
            }
            .show()
    }
    private fun creatorMoney(coins: Int): String = money(creatorMoneyValue(coins))


    /**
     * 200 coins map to 13.00 BRL (the price of the smallest pack), i.e. 0.065 BRL per coin; about
     * 1539 coins reach the 100 BRL minimum.
     */
    private fun creatorMoneyValue(coins: Int): Double = coins * 13.00 / 200.0
    /**
     * Confirming credits the pack at once on the device; the price is only shown, and the dialog
     * text calls the purchase simulated.
     */
    private fun recharge(coins: Int, price: String) {
        AlertDialog.Builder(this).setTitle("Recarga de $coins moedas")
            .setMessage("$price\n\nNo modo de desenvolvimento, a compra será simulada como aprovada.")
            .setNegativeButton("Cancelar", null).setPositiveButton("Simular") { _, _ ->
                val prefs = getSharedPreferences("syralio", MODE_PRIVATE)
                val oldTotal = prefs.getInt("lifetime_recharge_coins", 0)
                val oldLevel = levelFor(oldTotal)
                val newTotal = oldTotal + coins
                val newLevel = levelFor(newTotal)
                var reward = 0
                // Every level crossed is rewarded, not just the last one. Example: from 0, buying
                // 950 moves to level 2 (sqrt 4.75), so the reward is 10 + 20 = 30 and 980 coins
                // are added.
                if (newLevel > oldLevel) for (level in (oldLevel + 1)..newLevel) reward += rewardFor(level)
                // The balance, lifetime total and level are written in one edit, so render() reads
                // consistent values afterwards.
                prefs.edit()
                    .putInt("coins", prefs.getInt("coins", 50000) + coins + reward)
                    .putInt("lifetime_recharge_coins", newTotal)
                    .putInt("spender_level", newLevel).apply()
                // The callback is empty: the coins are already credited whatever the server
                // returns.
                SyralioApi.post(this, "payment", mapOf("email" to (prefs.getString("email","") ?: ""), "amount" to coins.toString(), "price" to price, "status" to "approved_dev")) { _, _ -> }
                toast(if (reward > 0) "Level $newLevel alcançado: +$reward moedas grátis" else "+$coins moedas")
                render()
            }.show()
    }

    // Level n is reached at 200 * n² recharged coins, capped at 50
    private fun levelFor(spent: Int): Int = sqrt(spent / 200.0).toInt().coerceIn(0, 50)
    /**
     * The inverse of levelFor. Example: level 3 starts at 200*9 = 1800 coins, and level 50 at
     * 500000.
     */
    private fun thresholdFor(level: Int): Int = 200 * level * level
    /**
     * Levels 1 to 49 pay 10 coins per level number (level 49 pays 490), while level 50 pays a flat
     * 1000.
     */
    private fun rewardFor(level: Int): Int = if (level == 50) 1000 else level * 10
    /**
     * The branches are checked from the highest threshold down, so the first match wins; level 12,
     * for example, gets PRATA.
     */
    private fun badgeFor(level: Int): String = when { level >= 50 -> "🏆 ELITE"; level >= 40 -> "💎 DIAMANTE"; level >= 30 -> "👑 PLATINA"; level >= 20 -> "🥇 OURO"; level >= 10 -> "🥈 PRATA"; level >= 5 -> "🥉 BRONZE"; else -> "✨ INICIANTE" }
    private fun benefitsFor(level: Int): List<Pair<String, String>> {
        val all = listOf(
            1 to "10 moedas grátis", 5 to "+1 presente gratuito por dia", 10 to "Selo Prata no chat", 15 to "Emojis exclusivos",
            20 to "Selo Ouro e entrada destacada", 25 to "Moldura especial", 30 to "Emojis premium", 35 to "Destaque nas salas",
            40 to "Acesso antecipado", 45 to "Selo VIP", 50 to "Selo Elite + 1.000 moedas"
        )
        // Example: at level 12, entries above 12 are 15, 20 and 25, which are shown as "Level 15"
        // and so on. At level 50 the filter is empty and the fallback row is returned.
        return all.filter { it.first > level }.take(3).map { "Level ${it.first}" to it.second }.ifEmpty { listOf("Level 50" to "Todos os benefícios liberados") }
    }

    /**
     * Builds a full-width pink button from a bold label; the click runs the given block, and the
     * button carries its own layout params with a top margin.
     */
    private fun action(s:String, block:() -> Unit)=label(s,13f,Color.WHITE,true).apply{gravity=Gravity.CENTER;background=round(0xFFFF4D8D.toInt(),24f);setOnClickListener{block()};layoutParams=LinearLayout.LayoutParams(-1,dp(48)).apply{topMargin=dp(8)}}
    /**
     * Builds a centered card with a small caption above a large value, on a background with 18dp
     * rounded corners.
     */
    private fun balance(icon:String,name:String,value:String,color:Int)=LinearLayout(this).apply{orientation=LinearLayout.VERTICAL;gravity=Gravity.CENTER;background=round(color,18f);addView(label("$icon  $name",12f,0xFFE9DFF0.toInt(),false));addView(label(value,23f,Color.WHITE,true))}
    /**
     * Groups thousands with US formatting and then swaps commas for dots, so 50000 becomes
     * "50.000".
     */
    private fun fmt(v:Int)=String.format(Locale.US,"%,d",v).replace(',','.')

    private fun dp(v:Float)=(v*resources.displayMetrics.density).toInt()
    /**
     * Converts dp to pixels and truncates; with density 2.0, dp(20) is 40 pixels.
     */
    private fun dp(v:Int)=(v*resources.displayMetrics.density).toInt()
    /**
     * Builds a row with the key taking all remaining width through weight 1f, leaving the bold
     * value right-aligned at its natural width.
     */
    private fun info(k:String,v:String)=LinearLayout(this).apply{gravity=Gravity.CENTER_VERTICAL;setPadding(dp(14),dp(10),dp(14),dp(10));background=round(0xFF241A2D.toInt(),12f);addView(label(k,12f,0xFFBBAFC0.toInt(),false),LinearLayout.LayoutParams(0,dp(32),1f));addView(label(v,12f,Color.WHITE,true))}
    private fun label(s:String,z:Float,c:Int,b:Boolean)=TextView(this).apply{text=s;textSize=z;setTextColor(c);if(b)setTypeface(typeface,Typeface.BOLD)}
    /**
     * Formats with the Brazilian currency format, which uses the R$ symbol and a comma decimal
     * separator.
     */
    private fun money(v:Double)=NumberFormat.getCurrencyInstance(Locale("pt","BR")).format(v)
    /**
     * The corner radius is given in dp and converted to pixels for the drawable.
     */
    private fun round(c:Int,r:Float)=GradientDrawable().apply{setColor(c);cornerRadius=dp(r).toFloat()}
    private fun section(s:String)=label(s,17f,Color.WHITE,true).apply{setPadding(0,dp(22),0,dp(10))}
    private fun toast(s:String)=Toast.makeText(this,s,Toast.LENGTH_SHORT).show()
}
