/*
 * Opens the discover, profile media, verification and wallet screens directly with an Intent after
 * signIn, then checks their texts, toasts, preferences and what the backend stored. verification()
 * fills the five text fields in screen order and can attach the three document photos before
 * submitting, so each validation case changes one argument. approvedCreator() seeds the
 * preferences the wallet reads for a verified creator.
 */
package com.syralio.live

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Discover feed, profile media, creator verification and wallet, with a signed-in user. */
class ScreensTest : AppTest() {
    private fun <T : Activity> open(screen: Class<T>): T = launch(Intent(app, screen))
    private fun started(from: Activity) = shadowOf(from).nextStartedActivity
    /**
     * Counts only the accounts named Criador N added by the paging test.
     */
    private fun cards(screen: Activity) = texts(screen).count { it.startsWith("Criador ") }
    /** A picked photo as a content: address: ImageView decoding a file: one fails under Robolectric here. */
    private fun picked(name: String): Uri = Uri.parse("content://galeria/$name").also { uri ->
        val file = File(image(name).path!!); shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
    }

    @Test fun discoverPagesEightCreatorsAndLoadsMoreOnScroll() {
        signIn(); (1..10).forEach { backend.addAccount("c$it@syralio.com", "segredo1", "Criador $it") }
        val feed = open(DiscoverActivity::class.java)
        // With ten other accounts the first page holds eight; scrolling to the bottom loads from
        // cursor 8, which holds the last two.
        waitFor { cards(feed) == 8 }
        // ScrollView clamps the offset, so this scrolls to the end.
        views(feed.window.decorView).filterIsInstance<ScrollView>().first().scrollTo(0, 100_000)
        waitFor { cards(feed) == 10 }
        assertTrue(texts(feed).containsAll(listOf("Criador 1", "Criador 10")))
    }

    @Test fun discoverLikeFavouriteCommentUpdateCountsAndOpenOfflineCreator() {
        signIn(); val bia = backend.addAccount("bia@syralio.com", "segredo1", "Bia Rocha")
        val feed = open(DiscoverActivity::class.java)
        waitFor { "♥ 0" in texts(feed) }
        // Each count is replaced by the one the backend returns, so 0 becoming 1 proves the action
        // was stored.
        tap(feed, "♥ 0"); waitFor { "♥ 1" in texts(feed) }
        tap(feed, "★ 0"); waitFor { "★ 1" in texts(feed) }
        tap(feed, "💬 0"); dialog().fields()[0].setText("Que voz!"); dialog().ok()
        waitFor { "💬 1" in texts(feed) }
        assertEquals(setOf("ana@syralio.com"), bia.likers)
        assertEquals(setOf("ana@syralio.com"), bia.favoriters)
        assertEquals(listOf("ana@syralio.com" to "Que voz!"), bia.comments)
        // Bia has no live room, so Abrir opens a conversation with her.
        tap(feed, "Abrir")
        val chat = started(feed)
        assertEquals(MessagesActivity::class.java.name, chat.component!!.className)
        assertEquals("bia@syralio.com", chat.getStringExtra("target_email"))
    }

    @Test fun discoverSearchFindsOneOrNone() {
        signIn(); backend.addAccount("bia@syralio.com", "segredo1", "Bia Rocha"); backend.addAccount("caio@syralio.com", "segredo1", "Caio Reis")
        val feed = open(DiscoverActivity::class.java)
        waitFor { "Bia Rocha" in texts(feed) }
        fun search(query: String) { tap(feed, "⌕"); dialog().fields()[0].setText(query); dialog().ok() }
        // Matching ignores case: caio finds Caio Reis and leaves Bia out.
        search("caio"); waitFor { "Caio Reis" in texts(feed) && "Bia Rocha" !in texts(feed) }
        search("zzz"); waitFor { "Nenhum resultado encontrado." in texts(feed) }
        assertFalse("Caio Reis" in texts(feed))
    }

    @Test fun profilePhotoAndReelAreUploaded() {
        signIn()
        val media = open(ProfileMediaActivity::class.java)
        tap(media, "Adicionar foto pública"); answer(media, Intent().setData(picked("foto.png")))
        waitFor { backend.media.size == 1 }
        assertEquals("profile" to "ana@syralio.com", backend.media[0]["kind"] to backend.media[0]["email"])
        assertEquals(1, views(media.window.decorView).count { it is ImageView })
        // After one photo the screen holds one image and four empty + slots.
        assertEquals(4, texts(media).count { it == "+" })
        tap(media, "Adicionar Reel"); answer(media, Intent().setData(image("reel.mp4")))
        waitFor { toast() == "Reel publicado" }
        assertEquals("video", backend.media[1]["kind"])
    }

    @Test fun faceVerificationUploadsSelfieAndRequestsReview() {
        val ana = signIn()
        val media = open(ProfileMediaActivity::class.java)
        shadowOf(app as Application).grantPermissions(Manifest.permission.CAMERA)
        // Granted first so the dialog's OK can launch the capture without a permission request.
        tap(media, "verificação facial"); dialog().ok(); waitFor { true }
        // The capture result carries an 8×8 bitmap under data, the thumbnail form of a camera
        // result.
        answer(media, Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
        waitFor { backend.verifications.size == 1 }
        assertEquals("face", backend.media.single()["kind"])
        // The selfie is the first media entry, so its id is m1; sending it as face_media_id makes
        // the backend mark the face check pending, not the document check.
        assertEquals("m1", backend.verifications[0]["face_media_id"])
        assertEquals("pending", ana.faceStatus)
        assertTrue("Verificação facial: em análise" in texts(media))
    }

    private val born = DateTimeFormatter.ofPattern("dd/MM/yyyy")
    /**
     * Defaults are all valid: a 30-year-old birth date, a CPF whose check digits hold, an 11-digit
     * mobile and an e-mail Pix key.
     */
    private fun verification(name: String = "Ana Lima", birth: String = LocalDate.now().minusYears(30).format(born), cpf: String = "52998224725",
                             phone: String = "11998765432", pix: String = "ana@syralio.com", photos: Boolean = false) =
        open(VerificationActivity::class.java).also { screen ->
            views(screen.window.decorView).filterIsInstance<EditText>().zip(listOf(name, birth, cpf, phone, pix)).forEach { (f, v) -> f.setText(v) }
            if (photos) {
                listOf("Frente", "Verso", "Selfie").forEach { tap(screen, it); answer(screen, Intent().setData(image("$it.png"))); waitFor { true } }
                assertTrue("the three photos reach the screen", texts(screen).any { it.startsWith("3 de 3 imagens") })
            }
            tap(screen, "ENVIAR PARA ANÁLISE")
        }

    @Test fun verificationIsSentForReview() {
        val ana = signIn(role = "creator")
        verification(photos = true)
        waitFor { backend.verifications.isNotEmpty() }
        val sent = backend.verifications.single()
        // Only masked data is sent: the last four digits of 52998224725 and 11998765432, the Pix
        // type, and a hint that keeps the first letter and the domain.
        assertEquals(listOf("Ana Lima", "4725", "5432", "email", "a***@syralio.com"), listOf("real_name", "cpf_last4", "phone_last4", "pix_type", "pix_key_hint").map { sent[it] })
        assertTrue(listOf("file_frente", "file_verso", "file_selfie").all { !sent[it].isNullOrEmpty() })
        // No face_media_id and no facial stage, so the backend sets kycStatus rather than
        // faceStatus.
        assertEquals("pending", ana.kycStatus)
        waitFor { prefs.getString("kyc_status", "") == "pending" }
        assertEquals("Solicitação recebida", shadowOf(dialog()).title)
    }

    @Test fun verificationRefusesEachWrongField() {
        signIn(role = "creator")
        val minor = LocalDate.now().minusYears(17).format(born)
        // Each entry opens a fresh screen with one bad value: one-word name, age 17, the CPF with
        // its last digit changed, ten phone digits, a key without @, and last everything right but
        // no photos.
        listOf(
            { verification(name = "Ana") } to "Informe o nome completo igual ao documento",
            { verification(birth = minor) } to "É necessário ter 18 anos ou mais",
            { verification(cpf = "52998224724") } to "CPF inválido",
            { verification(phone = "1199876543") } to "Informe um celular com DDD e 11 dígitos",
            { verification(pix = "ana.syralio.com") } to "Informe um e-mail válido para a chave Pix",
            { verification() } to "Selecione as três fotos necessárias"
        ).forEach { (submit, error) -> submit(); assertEquals(error, toast()) }
        waitFor { true }
        assertTrue(backend.verifications.isEmpty())
    }

    @Test fun rechargeAddsCoinsLevelRewardAndRecordsPayment() {
        signIn()
        val wallet = open(WalletActivity::class.java)
        tap(wallet, "🪙 950"); dialog().ok()
        waitFor { backend.payments.isNotEmpty() }
        assertEquals("Level 2 alcançado: +30 moedas grátis", toast())
        // The expected 50980 counts the 950 bought together with the 30-coin Level 2 reward the
        // toast announces.
        assertEquals(50980 to 950, prefs.getInt("coins", 0) to prefs.getInt("lifetime_recharge_coins", 0))
        // The balance is shown with a dot as thousands separator.
        assertTrue(texts(wallet).containsAll(listOf("50.980", "LEVEL 2  ✨ INICIANTE")))
        assertEquals(listOf("recharge", "950", "ana@syralio.com"), listOf("kind", "amount", "email").map { backend.payments[0][it] })
    }

    @Test fun creatorAwaitingApprovalIsSentToVerification() {
        signIn(role = "creator")
        val wallet = open(WalletActivity::class.java)
        assertFalse("Carteira do criador" in texts(wallet))
        tap(wallet, "Verificar identidade e cadastrar Pix")
        assertEquals(VerificationActivity::class.java.name, started(wallet).component!!.className)
    }

    private fun approvedCreator(giftCoins: Int) = signIn(role = "creator").also {
        prefs.edit().putBoolean("is_verified_creator", true).putString("kyc_status", "approved").putInt("creator_gift_coins", giftCoins)
            .putInt("coins", 100).putInt("referral_tokens", 40).commit()
    }

    @Test fun approvedCreatorWithdrawsLocksCoinsThenNeedsTheMinimumAgain() {
        approvedCreator(1539)
        val wallet = open(WalletActivity::class.java)
        assertTrue("Meta atingida — saque disponível" in texts(wallet))
        tap(wallet, "Solicitar saque via Pix"); dialog().ok()
        waitFor { toast() == "Solicitação de saque enviada para análise" }
        // All 1539 coins stay locked while the request is pending, so the withdrawal button now
        // answers with a toast.
        assertEquals(1539, prefs.getInt("creator_withdrawal_locked_coins", 0))
        assertEquals(listOf("creator_withdrawal", "1539"), listOf("kind", "coins").map { backend.payments.single()[it] })
        assertTrue("Em análise para pagamento" in texts(wallet))
        tap(wallet, "Saque bloqueado até atingir US$ 20")
        assertEquals("A meta mínima ainda não foi atingida", toast())
        tap(wallet, "Converter tokens em moedas")
        // Tokens convert one to one: 100 coins plus 40 tokens give 140, and the tokens drop to 0.
        assertEquals(140 to 0, prefs.getInt("coins", 0) to prefs.getInt("referral_tokens", -1))
    }

    @Test fun withdrawalWithServerDownReleasesTheLock() {
        approvedCreator(2000)
        val wallet = open(WalletActivity::class.java)
        backend.stop()
        tap(wallet, "Solicitar saque via Pix"); dialog().ok()
        waitFor { toast()?.startsWith("Não foi possível conectar") == true }
        // After the failed connection the lock returns to 0, the goal line is back and no payment
        // is recorded.
        assertEquals(0, prefs.getInt("creator_withdrawal_locked_coins", -1))
        assertTrue(backend.payments.isEmpty() && "Meta atingida — saque disponível" in texts(wallet))
    }
}
