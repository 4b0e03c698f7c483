package com.beldevia.kidclass

import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.tencent.kuikly.compose.KImageView
import com.tencent.kuikly.core.render.android.adapter.KuiklyRenderAdapterManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Drives the launched app through its views, as a user would: find text, type, tap, idle, read. */
class AppDriver {
    val controller: ActivityController<KuiklyRenderActivity> = run {
        // Each test's app has files of its own, but the image adapter installed by an earlier test outlives it here.
        KuiklyRenderAdapterManager.krImageAdapter = null
        Robolectric.buildActivity(KuiklyRenderActivity::class.java).setup()
    }
    val activity: KuiklyRenderActivity get() = controller.get()
    private val root: View get() = activity.window.decorView

    /** Runs the main looper (and the app's worker threads' answers) until the screen stops changing. */
    fun idle(millis: Long = 300): AppDriver {
        val deadline = System.currentTimeMillis() + millis
        var last = ""
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val now = texts().joinToString("|")
            if (now == last && System.currentTimeMillis() >= deadline) return this
            last = now
            Thread.sleep(20)
        }
    }

    /** Idles until [text] shows, for answers that come back from the server. */
    fun waitFor(text: String, seconds: Int = 20): AppDriver {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (find(text) == null) {
            check(System.currentTimeMillis() < deadline) { "\"$text\" never showed; the screen shows ${texts()}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return idle()
    }

    fun texts(): List<String> = views(root).filterIsInstance<TextView>()
        .filter { it.isShown && (it.text.isNotEmpty() || it is EditText) }
        .map { if (it is EditText) "[${it.text.ifEmpty { it.hint ?: "" }}]" else it.text.toString() }

    /** The tappable views, each named by the texts inside it (an icon button has none). */
    fun controls(): List<String> = views(root).filter { it.isShown && it.isClickable }.map { control ->
        views(control).filterIsInstance<TextView>().joinToString(" ") { it.text }.ifBlank { "(icon button)" }
    }

    fun shows(text: String): Boolean = find(text) != null

    /** The first shown text equal to [text], else the first that contains it. */
    fun find(text: String): TextView? = views(root).filterIsInstance<TextView>().filter { it.isShown && it !is EditText }
        .let { shown -> shown.firstOrNull { it.text.toString() == text } ?: shown.firstOrNull { it.text.toString().contains(text) } }

    /** Whether the view showing [text] (else the image described as [text]) shows whole inside the window. */
    fun inWindow(text: String): Boolean {
        val view = find(text) ?: described(text) ?: return false
        val seen = Rect()
        return view.getGlobalVisibleRect(seen) && seen.width() == view.width && seen.height() == view.height
    }

    /** Taps the nearest clickable view around [text]. */
    fun tap(text: String): AppDriver {
        var view: View? = find(text) ?: error("no \"$text\" on the screen: ${texts()}")
        while (view != null && !view.isClickable) view = view.parent as? View
        checkNotNull(view) { "\"$text\" is not in a clickable view" }.performClick()
        return idle()
    }

    /** Taps the first clickable view after [text] that shows no text of its own (an icon button). */
    fun tapIconAfter(text: String): AppDriver {
        val all = views(root).filter { it.isShown }
        val anchor = all.indexOf(find(text) ?: error("no \"$text\" on the screen: ${texts()}"))
        all.drop(anchor + 1).first { it.isClickable && views(it).none { v -> v is TextView && v.text.isNotEmpty() } }
            .performClick()
        return idle()
    }

    /** The shown view (an image) whose content description holds [text]. */
    fun described(text: String): View? =
        views(root).firstOrNull { it.isShown && it.contentDescription?.contains(text) == true }

    /** Taps where the image described as [text] (else the text [text]) shows: the topmost tappable view under its centre. */
    fun tapOn(text: String): AppDriver {
        val target = described(text) ?: find(text) ?: error("no \"$text\" on the screen")
        val (x, y) = IntArray(2).also(target::getLocationOnScreen).let { it[0] + target.width / 2 to it[1] + target.height / 2 }
        views(root).last { view ->
            val at = IntArray(2).also(view::getLocationOnScreen)
            view.isShown && view.isClickable && x - at[0] in 0 until view.width && y - at[1] in 0 until view.height
        }.performClick()
        return idle()
    }

    /** Types into the [index]th visible text field. */
    fun type(value: String, index: Int = 0): AppDriver {
        val field = views(root).filterIsInstance<EditText>().filter { it.isShown }[index]
        field.setText(value)
        return idle()
    }

    /** The sources (asset://…, avatar://…) of the images drawn on the screen, in view order. */
    fun images(): List<String> = views(root).filterIsInstance<KImageView>().filter { it.isShown && it.drawable != null }.mapNotNull { it.source }

    /** Taps the nearest clickable view around the image showing [source]. */
    fun tapImage(source: String): AppDriver {
        var view: View? = views(root).filterIsInstance<KImageView>().firstOrNull { it.isShown && it.source == source }
            ?: error("no image $source on the screen: ${images()}")
        while (view != null && !view.isClickable) view = view.parent as? View
        checkNotNull(view) { "image $source is not in a clickable view" }.performClick()
        return idle()
    }

    /** Presses the device's back key, which the activity takes in dispatchKeyEvent. */
    fun back(): AppDriver {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        return idle()
    }

    /** A horizontal finger drag of [dx] pixels across the middle of the screen. */
    fun swipe(dx: Float): AppDriver {
        val y = root.height / 2f
        val x = root.width / 2f
        val at = SystemClock.uptimeMillis()
        fun send(action: Int, toX: Float) = MotionEvent.obtain(at, SystemClock.uptimeMillis(), action, toX, y, 0).also {
            root.dispatchTouchEvent(it)
            it.recycle()
        }
        send(MotionEvent.ACTION_DOWN, x)
        (1..5).forEach { send(MotionEvent.ACTION_MOVE, x + dx * it / 5) }
        send(MotionEvent.ACTION_UP, x + dx)
        return idle()
    }

    /** Lets [seconds] of the app's clock pass (its timers run; no real waiting). */
    fun later(seconds: Long): AppDriver {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        return idle()
    }

    /** Closes the activity and launches the app again, as a user reopening it. */
    fun relaunch(): AppDriver {
        controller.pause().stop().destroy()
        return AppDriver()
    }

    private fun views(view: View): List<View> =
        if (view is ViewGroup) listOf(view) + (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else listOf(view)
}
