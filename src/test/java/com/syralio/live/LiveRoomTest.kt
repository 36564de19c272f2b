/*
 * Runs publisher and viewer instances of LiveRoomActivity against the backend. The tests cover
 * connection, chat moderation, gifts and goals, publisher controls, following, blocking,
 * reporting, ending a live and swiping to another. Every room is launched with the extras
 * FeatureActivity sets for an online creator, plus a publisher flag, and the helper waits for the
 * status text to appear. All activities share one preferences file, so each signIn overwrites the
 * session. Preference checks made after publisherAndViewer therefore see the viewer's coins and
 * gifts.
 */
package com.syralio.live

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.NumberPicker
import java.time.Duration
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

class LiveRoomTest : AppTest() {
    /**
     * Waits until any visible text starts with status. Passing the offline status waits for the
     * failed state instead, and waitFor gives up after 5 s.
     */
    private fun live(publisher: Boolean, room: String = "live-cris", status: String = "Conectado") =
        launch<LiveRoomActivity>(Intent(app, LiveRoomActivity::class.java).putExtra("publisher", publisher).putExtra("room", room)
            .putExtra("identity", if (publisher) "Cris-1" else "Ana-2").putExtra("host_name", "Cris Souza")
            .putExtra("live_title", "Noite acústica").putExtra("owner_email", "cris@syralio.com"))
            .also { a -> waitFor { texts(a).any { it.startsWith(status) } } }

    /**
     * The order is required: the creator's session must be saved when the publisher starts. The
     * second signIn then replaces it with the default viewer for the viewer room.
     */
    private fun publisherAndViewer(): Pair<LiveRoomActivity, LiveRoomActivity> {
        signIn("cris@syralio.com", "Cris Souza", "creator")
        val publisher = live(true)
        signIn()
        return publisher to live(false)
    }

    private fun say(room: Activity, text: String) {
        // The first text field in the room is taken as the chat input. Idling once lets the send's
        // toast or request be posted.
        views(room.window.decorView).filterIsInstance<EditText>().first().setText(text); tap(room, "➤"); waitFor { true }
    }

    /**
     * Opens the gift panel with its icon, then taps the gift whose label contains the given icon
     * in the newest dialog.
     */
    private fun gift(room: Activity, icon: String) { tap(room, "🎁"); tap(ShadowDialog.getLatestDialog().window!!.decorView, icon); waitFor { true } }

    /**
     * Returns null when there is no alert dialog or it has no list, so waitFor keeps polling until
     * the menu appears.
     */
    private fun item(index: Int) = (ShadowAlertDialog.getLatestAlertDialog() as? AlertDialog)?.listView?.adapter?.getItem(index)

    @Test fun connectsPublisherAndViewerThroughTheTokenService() {
        val (publisher, viewer) = publisherAndViewer()
        // The viewer sees itself and the publisher online together.
        assertTrue(texts(viewer).contains("Conectado  •  2 online"))
        waitFor { texts(publisher).contains("2 pessoas conectadas") }
        assertEquals("Cris Souza", backend.rooms.getValue("live-cris").host)
        val camera = publisher.room.localParticipant.getTrackPublication(Track.Source.CAMERA)!!.track as VideoTrack
        // The publisher's camera track must have two distinct renderers attached.
        assertEquals(2, camera.renderers.toSet().size)
        assertTrue(publisher.room.localParticipant.getTrackPublication(Track.Source.MICROPHONE) != null)
        val beat = backend.rooms.getValue("live-cris").heartbeat
        // idleFor advances the main looper clock by 30 s so delayed tasks run. The backend
        // heartbeat must then grow past the value read before.
        Thread.sleep(5); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        waitFor { backend.rooms.getValue("live-cris").heartbeat > beat }
        backend.stop()
        // A room opened after the backend stops must reach the offline status instead of the
        // connected one.
        live(false, status = "Servidor offline")
    }

    @Test fun chatIsModeratedAndReachesTheRoom() {
        val (publisher, viewer) = publisherAndViewer()
        // The blocked text only produces a toast. A second message sent right after an accepted
        // one is refused with a wait notice and never reaches the publisher.
        say(viewer, "manda pix agora")
        assertEquals("Mensagem bloqueada pela moderação automática", toast())
        say(viewer, "Oi Cris")
        waitFor { texts(publisher).any { it.endsWith("Ana Lima: Oi Cris") } }
        say(viewer, "Oi de novo")
        assertEquals("Aguarde um instante antes de enviar outra mensagem", toast())
        assertFalse(texts(publisher).any { it.contains("Oi de novo") })
    }

    @Test fun giftsCostCoinsAndPayTheCreator() {
        val (publisher, viewer) = publisherAndViewer()
        gift(viewer, "💎")
        // A diamond takes 300 coins from the starting 50000, and the creator's gift coins reach
        // 105. Both values are read from the one shared preferences file.
        waitFor { prefs.getInt("creator_gift_coins", 0) == 105 }
        assertEquals(50000 - 300, prefs.getInt("coins", 0))
        assertTrue(texts(publisher).any { it.endsWith("Ana Lima enviou Diamante 💎") })
        gift(viewer, "👏")
        // After a free gift, the free_gifts counter reads 4.
        assertEquals(4, prefs.getInt("free_gifts", 0))
        // Forcing free_gifts to 0 and coins to 5 makes both the next free gift and the next paid
        // rose fail with their own toasts.
        prefs.edit().putInt("free_gifts", 0).putInt("coins", 5).commit()
        gift(viewer, "✨")
        assertEquals("Você já usou os presentes gratuitos de hoje", toast())
        gift(viewer, "🌹")
        assertEquals("Moedas insuficientes", toast())
        // Moving free_gifts_day into the past makes the next free gift go through, and the counter
        // reads 4 again.
        prefs.edit().putString("free_gifts_day", "2020-01-01").commit()
        gift(viewer, "✨")
        assertEquals(4, prefs.getInt("free_gifts", 0))
    }

    @Test fun viewersSeeTheGiftGoalAndItsProgress() {
        val (publisher, viewer) = publisherAndViewer()
        // A second viewer room, signed in as the same default viewer, checks that the goal reaches
        // every viewer.
        val other = live(false)
        tap(publisher, "Sugestão de presente")
        val form = views(dialog().window!!.decorView)
        // The first number picker sets the goal count to 3, and the last text field holds the
        // goal's note.
        form.filterIsInstance<NumberPicker>().first().value = 3
        form.filterIsInstance<EditText>().last().setText("Canto a música pedida")
        dialog().ok()
        val goal = "🎯 META DO STREAMER\n🌹 0/3 Rosa\nCanto a música pedida"
        waitFor { texts(viewer).contains(goal) }
        gift(viewer, "🌹")
        // A single rose from one viewer moves the goal to 1/3 for the publisher and for both
        // viewers.
        waitFor { texts(publisher).contains(goal.replace("0/3", "1/3")) }
        assertTrue(texts(viewer).contains(goal.replace("0/3", "1/3")))
        assertTrue(texts(other).contains(goal.replace("0/3", "1/3")))
    }

    @Test fun publisherControlsMicCameraFiltersAndBlocks() {
        backend.addAccount("rui@syralio.com", "segredo1", "Rui")
        val cris = signIn("cris@syralio.com", "Cris Souza", "creator")
        val publisher = live(true)
        tap(publisher, "🎙"); waitFor { true }
        assertNull(publisher.room.localParticipant.getTrackPublication(Track.Source.MICROPHONE))
        tap(publisher, "⇄"); waitFor { true }
        assertFalse((publisher.room.localParticipant.getTrackPublication(Track.Source.CAMERA)!!.track as LocalVideoTrack).frontCamera)
        // Picks the fourth filter in the list, and the toast names the filter applied.
        tap(publisher, "✨"); dialog().choose(3)
        assertEquals("Iluminado aplicado", toast())
        // Enters the account to block. The follow-up dialog must offer "Bloquear" first, and
        // confirming it adds that account to the creator's blocked set on the backend.
        tap(publisher, "🚫"); dialog().fields().first().setText("rui@syralio.com"); dialog().ok()
        waitFor { item(0) == "Bloquear" }
        dialog().choose(0); dialog().ok()
        waitFor { "rui@syralio.com" in cris.blocked }
        publisher.finish()
        // A fresh publisher room must show the second child of the content root's first child.
        val overlay = (live(true).findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(1)
        assertEquals(View.VISIBLE, overlay.visibility)
    }

    @Test fun viewerFollowsBlocksUnblocksAndReports() {
        val (_, viewer) = publisherAndViewer()
        val ana = backend.accounts.getValue("ana@syralio.com")
        // Following turns the button into a check mark and records the creator in the viewer's
        // following set.
        tap(viewer, "➕"); waitFor { texts(viewer).contains("✓") }
        assertTrue("cris@syralio.com" in ana.following)
        // The second menu entry switches between block and unblock. Blocking needs confirmation,
        // while unblocking applies at once.
        tap(viewer, "⋮"); waitFor { item(1) == "Bloquear usuário" }
        dialog().choose(1); dialog().ok(); waitFor { "cris@syralio.com" in ana.blocked }
        tap(viewer, "⋮"); waitFor { item(1) == "Desbloquear usuário" }
        dialog().choose(1); waitFor { ana.blocked.isEmpty() }
        // A report sent with a reason and a note is stored with that reason and the room as its
        // target.
        tap(viewer, "⚑"); tap(ShadowDialog.getLatestDialog().window!!.decorView, "Golpe ou fraude")
        dialog().fields().first().setText("Pediu pix fora do app"); dialog().ok()
        waitFor { backend.reports.isNotEmpty() }
        assertEquals("Golpe ou fraude", backend.reports[0]["reason"])
        assertEquals("live-cris", backend.reports[0]["target"])
    }

    @Test fun publisherEndsTheLiveAndViewersSwipeToAnother() {
        val (publisher, viewer) = publisherAndViewer()
        // Simulates an upward drag on the viewer from y 900 to y 100.
        val swipe = { listOf(MotionEvent.ACTION_DOWN to 900f, MotionEvent.ACTION_UP to 100f).forEach { (action, y) -> viewer.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10f, y, 0)) } }
        // With no other room online, the swipe only shows a toast.
        swipe(); waitFor { toast() == "Não há outra live online neste momento" }
        // After a second room is added, the next swipe finishes the viewer and starts a room
        // activity for the added room.
        backend.rooms["live-bia"] = com.syralio.live.stubs.BackendStub.Room("live-bia", "Bia", "Forró", "Música", "bia@syralio.com")
        swipe(); waitFor { viewer.isFinishing }
        assertEquals("live-bia", shadowOf(viewer).nextStartedActivity.getStringExtra("room"))
        // Ending the live and confirming removes the publisher's room from the backend and
        // finishes the publisher screen.
        tap(publisher, "✕"); dialog().ok()
        waitFor { "live-cris" !in backend.rooms }
        assertTrue(publisher.isFinishing)
    }
}
