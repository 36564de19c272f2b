/*
 * Drives the main screen under Robolectric from a signed-in session. Each test starts MainActivity
 * through main(), taps labelled views, fills and confirms dialogs, then checks texts, toasts,
 * preferences, the next started Intent and what the backend recorded. Accounts, live rooms,
 * follows, blocks and admin flags are changed directly on the backend between steps to play other
 * users and staff decisions.
 */
package com.syralio.live

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import com.syralio.live.stubs.BackendStub
import com.syralio.live.stubs.BackendStub.Room
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The main screen (LiveView) and what its buttons open, from the app's start with a session. */
class MainScreenTest : AppTest() {
    /** Starts (or, called again, resumes into a new) MainActivity and waits for its Central Syralio check. */
    private fun main(): Activity {
        // Removing the key makes the wait below end only once the status check has written it
        // again, so a value left by an earlier main() call cannot end the wait at once.
        prefs.edit().remove("account_restricted").commit()
        return startApp().also { waitFor { prefs.contains("account_restricted") } }
    }
    /**
     * Runs the tasks queued on the paused main looper, so work posted by a dialog button reaches
     * the screen before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun ok() { dialog().ok(); idle() }
    /**
     * Robolectric hands out each started Intent once, so successive calls see successive launches
     * and null means nothing new was started.
     */
    private fun started(from: Activity) = shadowOf(from).nextStartedActivity
    /**
     * Null unless the latest alert dialog is still showing, so a dismissed notice no longer
     * counts.
     */
    private fun notice() = (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.takeIf { it.isShowing }?.let { shadowOf(it).message.toString() }
    /**
     * zip stops at the shorter side, so fewer values leave the other fields untouched: fill(" ")
     * on the two-field profile dialog blanks only the name and keeps the bio.
     */
    private fun fill(vararg values: String) = dialog().fields().zip(values).forEach { (f, v) -> f.setText(v) }
    private fun creator(name: String, vararg followers: BackendStub.Account) = backend.addAccount("${name.substringBefore(' ').lowercase()}@syralio.com", "segredo1", name)
        .also { c -> followers.forEach { it.following += c.email } }

    @Test fun editsProfileNameAndBio() {
        signIn(); val main = main()
        tap(main, "Ana Lima"); assertEquals("Editar perfil", shadowOf(dialog()).title.toString())
        fill("Ana Paula", "Cantora de forró"); ok()
        assertTrue(texts(main).containsAll(listOf("Ana Paula", "Cantora de forró")))
        // The assertion expects a blank name to give way to Marina Costa on screen.
        tap(main, "Ana Paula"); fill(" "); ok()
        assertTrue(texts(main).contains("Marina Costa"))
    }

    @Test fun featuredLiveIsPolledAndJoinedAsViewer() {
        backend.rooms["live-bia"] = Room("live-bia", "Bia", "Forró pé de serra", "Música", "bia@syralio.com")
        signIn(); val main = main()
        waitFor { texts(main).containsAll(listOf("● AO VIVO  •  Bia", "Forró pé de serra")) }
        tap(main, "● AO VIVO  •  Bia")
        val room = started(main)
        assertEquals(LiveRoomActivity::class.java.name, room.component!!.className)
        // getBooleanExtra gets true as its default, so false here proves the extra was set, and
        // set to false.
        assertEquals(listOf(false, "live-bia", "bia@syralio.com", "Bia"), listOf(room.getBooleanExtra("publisher", true), room.getStringExtra("room"), room.getStringExtra("owner_email"), room.getStringExtra("host_name")))
        // Clearing rooms alone changes nothing shown; idleFor moves the looper clock five seconds
        // so the next poll runs and finds no room.
        backend.rooms.clear(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitFor { texts(main).contains("Nenhuma transmissão ao vivo agora") }
        tap(main, "Nenhuma transmissão ao vivo agora")
        assertEquals("Nenhuma transmissão online agora", toast()); assertNull(started(main))
    }

    /**
     * The gates are met in order: restriction gives a toast, a pending creator gets a review
     * dialog whose OK opens verification, and only then are camera and microphone requested.
     */
    @Test fun goLiveIsGatedByRestrictionApprovalAndPermissions() {
        signIn(); val main = main()
        prefs.edit().putBoolean("account_restricted", true).commit(); tap(main, "● Transmitir ao vivo")
        assertEquals("Sua conta está temporariamente restrita para transmissões", toast())
        prefs.edit().putBoolean("account_restricted", false).putBoolean("creator_pending", true).commit(); tap(main, "● Transmitir ao vivo")
        assertEquals("Cadastro em análise", shadowOf(dialog()).title.toString()); ok()
        assertEquals(VerificationActivity::class.java.name, started(main).component!!.className)
        prefs.edit().putBoolean("creator_pending", false).commit(); tap(main, "● Transmitir ao vivo")
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(CAMERA, RECORD_AUDIO), asked.requestedPermissions.toList())
        // Robolectric records the permission request as a started Intent; taking it here leaves
        // the live room as the next one.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started(main).action)
        // Granted before the callback so a re-check passes; each 0 in the results is
        // PackageManager.PERMISSION_GRANTED.
        shadowOf(app as android.app.Application).grantPermissions(CAMERA, RECORD_AUDIO)
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0, 0))
        val live = started(main)
        assertEquals(LiveRoomActivity::class.java.name, live.component!!.className)
        assertTrue(live.getBooleanExtra("publisher", false) && live.getStringExtra("room")!!.startsWith("live-"))
    }

    @Test fun searchShowsThreeResultsAndOpensLiveOrConversation() {
        val ana = signIn()
        val bia = creator("Bia Ramos"); val caio = creator("Caio Ramos", ana); val duda = creator("Duda Ramos")
        creator("Edu Ramos"); creator("Lia Souza", caio, duda)
        backend.rooms["live-bia"] = Room("live-bia", "Bia", "Forró", "Música", bia.email)
        // Caio and Duda follow Lia, so she leads the unfiltered list; her leaving the screen marks
        // the search results as loaded.
        val main = main(); waitFor { texts(main).contains("Lia Souza") }
        tap(main, "⌕ Buscar"); fill("Ramos"); ok()
        waitFor { !texts(main).contains("Lia Souza") }
        val shown = texts(main).dropWhile { !it.startsWith("Resultados") }.take(9)
        // Four accounts match but three show: Bia first because she is live (category instead of a
        // count), Caio with one follower, ana, who also makes it read Seguindo, then Duda; Duda
        // and Edu both have none and the backend's stable sort keeps Duda, added first, ahead.
        assertEquals(listOf("Resultados para \"Ramos\"", "⌕ Buscar", "Bia Ramos", "● AO VIVO • Música", "Caio Ramos", "1 seguidores • Seguindo", "Duda Ramos", "0 seguidores", "✉ Mensagens"), shown)
        tap(main, "Duda Ramos")
        assertEquals(MessagesActivity::class.java.name to duda.email, started(main).let { it.component!!.className to it.getStringExtra("target_email") })
        tap(main, "Bia Ramos")
        val live = started(main)
        // host_name is the account name, Bia Ramos, not the room's host field, Bia.
        assertEquals(listOf(LiveRoomActivity::class.java.name, "live-bia", "Bia Ramos"), listOf(live.component!!.className, live.getStringExtra("room"), live.getStringExtra("host_name")))
    }

    @Test fun messagesAskAnEmailThenSendUntilBlocked() {
        backend.addAccount("bia@syralio.com", "segredo1", "Bia")
        val ana = signIn(); val main = main()
        tap(main, "✉ Mensagens"); fill("bia.syralio.com"); ok()
        assertEquals("Informe um e-mail válido", toast()); assertNull(started(main))
        tap(main, "✉ Mensagens"); fill(" bia@syralio.com "); ok()
        val chat = follow<MessagesActivity>(main)!!
        waitFor { texts(chat).contains("Nenhuma mensagem ainda. Diga olá!") }
        val input = views(chat.window.decorView).filterIsInstance<EditText>().single()
        input.setText("Oi Bia"); tap(chat, "➤")
        waitFor { input.text.isEmpty() && texts(chat).contains("Oi Bia") }
        assertEquals(listOf("ana@syralio.com", "bia@syralio.com", "Oi Bia"), backend.messages.single().let { listOf(it.from, it.to, it.text) })
        // The backend refuses a send when either side has blocked the other, answering 403 with
        // the text the toast shows, and stores nothing.
        ana.blocked += "bia@syralio.com"
        input.setText("Ainda aí?"); tap(chat, "➤")
        waitFor { toast() == "Vocês não poderão trocar mensagens até o desbloqueio." }
        assertEquals(1, backend.messages.size)
    }

    @Test fun storyFromPickedImageOrGoLive() {
        signIn(); val main = main()
        tap(main, "+ Seu story"); dialog().choose(0)
        val picked = image(); answer(main, Intent().setData(picked))
        assertEquals(picked.toString(), prefs.getString("story_uri", null))
        assertTrue(texts(main).contains("✓ Story publicado")); assertEquals("Story publicado", toast())
        // Granted up front, so going live from the story starts the room with no permission
        // request in between.
        shadowOf(app as android.app.Application).grantPermissions(CAMERA, RECORD_AUDIO)
        tap(main, "✓ Story publicado"); dialog().choose(1)
        assertTrue(started(main).getBooleanExtra("publisher", false))
    }

    @Test fun liveSetupTitleAndCover() {
        signIn(); val main = main()
        // "Oi" has two characters, under the minimum of four, so it is refused and the old title
        // stays tappable.
        tap(main, "Uma noite incrível com vocês ✨"); fill("Oi"); ok()
        assertEquals("Use um título com pelo menos 4 caracteres", toast())
        tap(main, "Uma noite incrível com vocês ✨"); fill("Forró pé de serra"); ok()
        assertTrue(texts(main).contains("Forró pé de serra"))
        tap(main, "Capa: foto do perfil"); dialog().choose(0); answer(main, Intent().setData(image()))
        assertTrue(texts(main).contains("Capa: personalizada")); assertEquals("Capa personalizada selecionada", toast())
        tap(main, "Capa: personalizada"); dialog().choose(1)
        assertTrue(texts(main).contains("Capa: foto do perfil"))
    }

    @Test fun reportWithDetailsAndEvidence() {
        signIn(); val main = main()
        // Option 3 is the fourth reason, Golpe ou fraude, which opens a second form for details
        // and a photo.
        tap(main, "⚑ Denunciar"); dialog().choose(3); waitFor { true }
        val form = dialog(); fill("Pediu pix fora do app")
        tap(form.window!!.decorView, "Anexar foto")
        val proof = image("prova.png"); answer(main, Intent().setData(proof))
        assertTrue(texts(form.window!!.decorView).contains("✓ Prova anexada — toque para trocar"))
        form.ok(); idle(); waitFor { toast() == "Denúncia enviada para a equipe Syralio." }
        val sent = backend.reports.single()
        assertEquals(listOf("Golpe ou fraude", "Pediu pix fora do app", "ana@syralio.com"), listOf(sent["reason"], sent["details"], sent["email"]))
        // The picked file arrives Base64-encoded under file_prova, byte for byte.
        assertEquals(java.util.Base64.getEncoder().encodeToString(File(proof.path!!).readBytes()), sent["file_prova"])
        assertFalse(form.isShowing)
    }

    @Test fun supportMessageIsAnsweredInAToast() {
        signIn(); val main = main()
        tap(main, "? Suporte"); fill("Não recebi minhas moedas"); ok()
        // The protocol number is the count of support messages the backend holds, so the first is
        // #1.
        waitFor { toast() == "Recebemos sua mensagem. Protocolo #1" }
        assertEquals(mapOf("email" to "ana@syralio.com", "message" to "Não recebi minhas moedas"), backend.support.single())
    }

    @Test fun centralNoticesOnResumeAreShownOnce() {
        val cris = signIn("cris@syralio.com", "Cris Souza", "creator").apply { restricted = true; notice = "Manutenção às 23h" }
        // Restricted, pending and noticed at once: the status answer joins three sentences with
        // spaces, ending with the notice, and sets both preference flags.
        main()
        assertTrue(prefs.getBoolean("account_restricted", false) && prefs.getBoolean("creator_pending", false))
        assertTrue(notice()!!.endsWith("Manutenção às 23h"))
        dialog().dismiss(); main()
        assertNull(notice())
        // The expected notice is the screen's own wording, not the backend's text.
        cris.apply { restricted = false; creatorApproved = true; withdrawalApproved = true }
        prefs.edit().putInt("creator_withdrawal_locked_coins", 300).commit()
        main()
        assertEquals("Cadastro de criador aprovado pela equipe Syralio.", notice())
        // The 300 locked coins move to creator_paid_coins, the lock drops to 0 and both flags
        // clear.
        assertEquals(listOf(false, false, 0, 300), listOf(prefs.getBoolean("account_restricted", true), prefs.getBoolean("creator_pending", true),
            prefs.getInt("creator_withdrawal_locked_coins", -1), prefs.getInt("creator_paid_coins", -1)))
        // No notice after this resume: the approval is not shown twice, and the backend clears
        // withdrawalApproved after its first answer.
        dialog().dismiss(); main()
        assertNull(notice())
    }

    @Test fun followingAndRankingScreens() {
        val ana = signIn()
        val bia = creator("Bia Rocha"); val caio = creator("Caio Reis", ana, bia); val duda = creator("Duda Lins")
        // Followers: Bia has ana, Duda and Caio (3), Caio has ana and Bia (2), Duda none; ana
        // follows only Bia and Caio.
        ana.following += bia.email; duda.following += bia.email; caio.following += bia.email
        backend.rooms["live-duda"] = Room("live-duda", "Duda", "Papo", "Conversa", duda.email)
        val main = main()
        tap(main, "♥ Seguindo"); val following = follow<FeatureActivity>(main)!!
        waitFor { texts(following).contains("Caio Reis") }
        // Only accounts ana follows are listed, so Duda is absent though live.
        assertTrue(texts(following).containsAll(listOf("Bia Rocha", "3 seguidores", "Caio Reis", "2 seguidores")) && "Duda Lins" !in texts(following))
        tap(main, "🏆 Ranking"); val ranking = follow<FeatureActivity>(main)!!
        waitFor { texts(ranking).any { it.startsWith("1. ") } }
        // Ranked by follower count: 1. Bia (3), 2. Caio (2), 3. Duda (0), with Duda last despite
        // her live room.
        assertEquals(listOf("1. Bia Rocha", "2. Caio Reis", "3. Duda Lins"), texts(ranking).filter { Regex("^\\d\\. ").containsMatchIn(it) })
    }

    @Test fun opensWalletVerificationDiscoverAndProfileMedia() {
        signIn(); val main = main()
        mapOf("🪙 Carteira" to WalletActivity::class.java, "✔ Verificação" to VerificationActivity::class.java,
            "✦ Descobrir" to DiscoverActivity::class.java, "▣ Perfil e fotos" to ProfileMediaActivity::class.java).forEach { (label, screen) ->
            tap(main, label); assertEquals(screen, follow<Activity>(main)!!.javaClass)
        }
    }
}
