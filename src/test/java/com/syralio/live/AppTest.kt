package com.syralio.live

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.syralio.live.stubs.BackendStub
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Runs the app under Robolectric against the backend stand-in, as a user would: taps, dialogs, toasts. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var backend: BackendStub
    val app: Context get() = RuntimeEnvironment.getApplication()
    val prefs get() = app.getSharedPreferences("syralio", Context.MODE_PRIVATE)

    /**
     * Points SyralioApi at the local backend through the syralio.server property.
     */
    @Before fun startBackend() { backend = BackendStub().start(); System.setProperty("syralio.server", backend.url) }
    private val started = mutableListOf<ActivityController<out Activity>>()

    /**
     * Activities are torn down first. Their errors are ignored so that the backend is always
     * stopped and the property always cleared.
     */
    @After fun stopBackend() { started.forEach { runCatching { it.pause().stop().destroy() } }; backend.stop(); System.clearProperty("syralio.server") }

    /** Runs the main looper until [done] holds, giving background calls up to 5 s. */
    fun waitFor(done: () -> Boolean) {
        // The deadline is checked after each idle, so a condition that holds returns even when it
        // arrives late. The sleep gives background threads time to post.
        val end = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** A saved session, as AuthActivity.saveSession leaves it, for an account the backend knows. */
    fun signIn(email: String = "ana@syralio.com", name: String = "Ana Lima", role: String = "viewer") =
        backend.addAccount(email, "segredo1", name, role).also {
            // commit() writes synchronously, so an activity started next reads this session.
            prefs.edit().putString("session_token", "t-$email").putString("name", name).putString("email", email)
                .putString("account_role", role).putBoolean("creator_requested", role == "creator").commit()
        }

    /** Starts the LAUNCHER activity that the package manager gives, and follows it when it hands over at once. */
    fun startApp(): Activity {
        val first = launch<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        // A launcher that finishes at once, such as a redirect to login, is replaced by the
        // activity it started.
        return if (first.isFinishing) follow<Activity>(first)!! else first
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> launch(intent: Intent): T =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).also { started += it }.setup().get()

    /** The activity that [from] started last, launched; null when it started none. */
    fun <T : Activity> follow(from: Activity): T? = shadowOf(from).nextStartedActivity?.let { launch(it) }

    /** Answers the picker that [activity] opened last with [data]. */
    fun answer(activity: Activity, data: Intent) =
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, data)

    fun image(name: String = "foto.png"): Uri = File(app.cacheDir, name).apply {
        // Writes an 8x8 PNG into the cache dir and returns its file URI.
        outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.let(Uri::fromFile)

    /**
     * Depth-first, with each parent listed before its children.
     */
    fun views(root: View): List<View> = listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    fun texts(root: View) = views(root).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }
    fun texts(activity: Activity) = texts(activity.window.decorView)

    /** Taps the view showing [label], or the clickable row that holds it. */
    fun tap(root: View, label: String) {
        // Matches a substring of the first visible TextView and throws if none matches.
        var view: View? = views(root).first { it is TextView && it.isShown && it.text.toString().contains(label) }
        // Climbs to the nearest ancestor that has a click listener. If there is none, view ends
        // null and the next line throws.
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        view!!.performClick()
    }
    fun tap(activity: Activity, label: String) = tap(activity.window.decorView, label)

    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    fun AlertDialog.choose(index: Int) = shadowOf(this).clickOnItem(index)
    fun AlertDialog.ok() = getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    fun AlertDialog.fields() = views(window!!.decorView).filterIsInstance<EditText>()
    fun toast(): String? = ShadowToast.getTextOfLatestToast()
}
