/*
 * Hosts Kuikly rendering in a full-screen Activity whose context is pinned to a fixed font scale.
 * onCreate reinstalls the adapters, registers the avatar-picking hook, attaches
 * BeldeviaContextCodeHandler to the container and starts publishing display-cutout safe areas.
 * Lifecycle calls and the back key go to the handler's delegator, with SystemBack asked first
 * about back. On every layout pass, a global-layout listener reconfigures each EditText from
 * InputKeyboard.kind() and the font adapter. Avatar requests flow from AvatarPicker's hook through
 * avatarLauncher into saveAvatarPhoto. avatarCallback is shared state: it is set before launching
 * and cleared before delivery, so each request is answered at most once.
 */
package com.beldevia.kidclass

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.beldevia.kidclass.app.DeviceSafeArea
import com.beldevia.kidclass.app.InputKeyboard
import com.beldevia.kidclass.app.SafeAreaInsets
import com.beldevia.kidclass.app.SystemBack
import com.beldevia.kidclass.kuikly.BeldeviaContextCodeHandler
import com.beldevia.kidclass.kuikly.BeldeviaKuiklyBootstrap
import com.beldevia.kidclass.kuikly.adapter.BeldeviaFontAdapter
import com.beldevia.kidclass.production.AvatarPicker
import com.beldevia.kidclass.production.AvatarStore
import com.beldevia.kidclass.production.CrashReporter
import com.tencent.kuikly.core.render.android.adapter.KuiklyRenderAdapterManager
import java.io.File
import java.io.FileOutputStream
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * 承载 Kuikly 渲染的 Activity；生命周期事件与返回键转发给 contextCodeHandler.delegator。
 */
class KuiklyRenderActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate. onResume, onPause, onDestroy and dispatchKeyEvent all read it
     * afterwards.
     */
    private lateinit var contextCodeHandler: BeldeviaContextCodeHandler
    private lateinit var container: ViewGroup

    // 自定义头像的系统相册取图：收到 Uri 即裁剪落盘，回调只报告成功与否。
    private var avatarCallback: ((Boolean) -> Unit)? = null
    /**
     * Registered as a field initializer, so registration happens at construction, before the
     * activity starts, as the Activity Result API requires.
     */
    private val avatarLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        val deliver = avatarCallback
        // Cleared before invoking, so a later result cannot reach an older request's callback.
        avatarCallback = null
        if (uri == null) {
            deliver?.invoke(false) // 取消视作失败
            return@registerForActivityResult
        }
        // Any exception while decoding or writing counts as a failed save.
        val saved = runCatching { saveAvatarPhoto(uri) }.getOrDefault(false)
        // Only a successful save reaches AvatarStore.
        if (saved) AvatarStore.bumpCustomAvatar()
        deliver?.invoke(saved)
    }

    override fun attachBaseContext(newBase: Context) {
        // 固定字号倍率为 1.0，见 FixedFontScale。
        super.attachBaseContext(FixedFontScale.wrap(newBase))
    }

    // 先只读尺寸算出采样率，再解码、居中裁成正方形并存为 JPEG。
    private fun saveAvatarPhoto(uri: Uri): Boolean {
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        // A Uri the resolver cannot open yields false, not an exception.
        val boundsStream = contentResolver.openInputStream(uri) ?: return false
        boundsStream.use { BitmapFactory.decodeStream(it, null, bounds) }
        val longest = max(bounds.outWidth, bounds.outHeight)
        // When the image cannot be decoded, BitmapFactory leaves the bounds negative, so this
        // rejects unreadable input.
        if (longest <= 0) return false
        var sampleSize = 1
        // Doubles the sample size while the downsampled side stays at least 512. Example: longest
        // 3000 gives 1500 (size 2), then 750 (size 4); 375 stops the loop, so the image decodes at
        // about 750.
        while (longest / (sampleSize * 2) >= AVATAR_TARGET_PX) {
            sampleSize *= 2
        }
        val options = BitmapFactory.Options()
        options.inSampleSize = sampleSize
        val bitmap = contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, options)
        } ?: return false
        // Centre crop example: 750x1000 gives side 750, x offset 0, y offset 125.
        val side = min(bitmap.width, bitmap.height)
        val square = Bitmap.createBitmap(
            bitmap,
            (bitmap.width - side) / 2,
            (bitmap.height - side) / 2,
            side,
            side
        )
        // createBitmap can return the source itself when the crop covers it whole; recycling then
        // would destroy square.
        if (square !== bitmap) {
            bitmap.recycle()
        }
        val file = File(filesDir, AVATAR_FILE)
        // Overwrites any earlier avatar file at JPEG quality 88.
        FileOutputStream(file).use { square.compress(Bitmap.CompressFormat.JPEG, 88, it) }
        square.recycle()
        // An empty file after compressing is reported as failure.
        return file.length() > 0L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kuikly_render)

        // 再次安装适配器（Application.onCreate 中也会安装）。
        BeldeviaKuiklyBootstrap.install(applicationContext)

        // 头像选图：拉起系统选图页，结果经 avatarLauncher 回调。
        AvatarPicker.install { onDone ->
            avatarCallback = onDone
            // Launching can throw, for example when no app handles GetContent. The callback is set
            // first so that a normal result can find it.
            val ok = runCatching { avatarLauncher.launch("image/*") }.isSuccess
            if (!ok) {
                avatarCallback = null
                onDone(false) // 拉不起系统选图页时同样回报失败
            }
        }

        contextCodeHandler = BeldeviaContextCodeHandler()
        container = findViewById(R.id.kuikly_container)
        // 布局变化时重新配置输入框；渲染视图挂到容器上。
        container.viewTreeObserver.addOnGlobalLayoutListener(inputLayoutListener)
        contextCodeHandler.attach(container)
        // 发布刘海屏安全区。
        observeDisplayCutout()
        // 沉浸式：隐藏系统状态栏与导航栏。
        hideSystemBars()
    }

    override fun onResume() {
        super.onResume()
        contextCodeHandler.delegator.onResume()
        CrashReporter.flush()
        // 回到前台时重新隐藏系统栏并重派 insets。
        hideSystemBars()
        // Asks the system to dispatch insets again, so the cutout listener publishes the safe area
        // afresh.
        container.requestApplyInsets()
    }

    override fun onPause() {
        // Mirrors onResume: the delegator is notified before super.onPause runs.
        contextCodeHandler.delegator.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // The guard covers a container that was never assigned and an observer that is no longer
        // alive, either of which would throw here.
        if (::container.isInitialized && container.viewTreeObserver.isAlive) {
            container.viewTreeObserver.removeOnGlobalLayoutListener(inputLayoutListener)
        }
        // SystemBack is cleared before the delegator detaches.
        SystemBack.clear()
        contextCodeHandler.delegator.onDetach()
        super.onDestroy()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            // DOWN is consumed only when SystemBack can go back. Otherwise it reaches super, so
            // the default back handling still sees a full press.
            if (event.action == KeyEvent.ACTION_DOWN) {
                if (SystemBack.canGoBack()) {
                    return true
                }
            } else if (event.action == KeyEvent.ACTION_UP) {
                // On UP, SystemBack handles back first, then the delegator. If neither consumes
                // it, super's default back handling runs.
                if (SystemBack.onBackPressed()) {
                    return true
                }
                if (contextCodeHandler.delegator.onBackPressed()) {
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemBars()
        }
    }

    // 监听窗口 insets，把刘海屏安全区（dp）发布给 DeviceSafeArea。
    private fun observeDisplayCutout() {
        container.setOnApplyWindowInsetsListener { _, insets ->
            DeviceSafeArea.publish(insets.toSafeAreaInsets(resources.displayMetrics.density))
            // Insets are returned unconsumed, so child views still receive them.
            insets
        }
        container.requestApplyInsets()
    }

    private fun WindowInsets.toSafeAreaInsets(density: Float): SafeAreaInsets {
        // Rounds up and clamps at 0. Example: 80px at density 2.75 is 29.09, giving 30dp.
        fun Int.toDp(): Int = ceil(this / density).toInt().coerceAtLeast(0)

        // API 30 and above read the typed cutout insets. API 28–29 use displayCutout. Older
        // devices, or windows without a cutout, get SafeAreaInsets.none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val insetsV30 = getInsets(WindowInsets.Type.displayCutout())
            return SafeAreaInsets(
                leftDp = insetsV30.left.toDp(),
                topDp = insetsV30.top.toDp(),
                rightDp = insetsV30.right.toDp(),
                bottomDp = insetsV30.bottom.toDp()
            )
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return SafeAreaInsets.none
        val cutout = displayCutout ?: return SafeAreaInsets.none
        return SafeAreaInsets(
            leftDp = cutout.safeInsetLeft.toDp(),
            topDp = cutout.safeInsetTop.toDp(),
            rightDp = cutout.safeInsetRight.toDp(),
            bottomDp = cutout.safeInsetBottom.toDp()
        )
    }

    // 沉浸式全屏：隐藏状态栏 + 导航栏，用户边缘滑动临时呼出。
    private fun hideSystemBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val controller = window.insetsController ?: return
            // With the swipe behaviour, bars swiped into view show only temporarily and then hide
            // again.
            controller.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
            controller.systemBarsBehavior =
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    )
        }
    }

    /**
     * Built at construction but reads container only when it fires, after onCreate has assigned
     * it.
     */
    private val inputLayoutListener = ViewTreeObserver.OnGlobalLayoutListener { configureInputs(
        container
    ) }

    private fun configureInputs(root: View) {
        val edits = mutableListOf<EditText>()
        collectEditTexts(root, edits)
        val keyboardKind = InputKeyboard.kind()
        // For Text the input type is left as the renderer set it.
        val desiredInputType = when (keyboardKind) {
            InputKeyboard.Kind.Number -> InputType.TYPE_CLASS_NUMBER
            InputKeyboard.Kind.Phone -> InputType.TYPE_CLASS_PHONE
            InputKeyboard.Kind.Text -> null
        }
        // If the registered font adapter is another type, the cast yields null and fonts are
        // skipped.
        val fontAdapter =
            KuiklyRenderAdapterManager.krFontAdapter as? BeldeviaFontAdapter

        for (edit in edits) {
            if (desiredInputType != null && edit.inputType != desiredInputType) {
                edit.inputType = desiredInputType
            }
            fontAdapter?.applyToInput(edit)

            // 不使用横屏全屏输入界面。
            val desiredImeOptions = edit.imeOptions or EditorInfo.IME_FLAG_NO_EXTRACT_UI
            // The IME flag is OR-ed in, so any existing options are kept.
            if (edit.imeOptions != desiredImeOptions) {
                edit.imeOptions = desiredImeOptions
            }

            // Vertical padding, font padding and gravity are normalised together so text sits
            // centred in the field's own height.
            if (edit.paddingTop != 0 || edit.paddingBottom != 0) {
                edit.setPadding(edit.paddingLeft, 0, edit.paddingRight, 0)
            }
            if (edit.includeFontPadding) {
                edit.includeFontPadding = false
            }

            // Keeps the horizontal gravity bits and forces vertical centring. Example: START|TOP
            // becomes START|CENTER_VERTICAL.
            val desiredGravity = (edit.gravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) or Gravity.CENTER_VERTICAL
            if (edit.gravity != desiredGravity) {
                edit.gravity = desiredGravity
            }

            // Resets any vertical scroll left inside the field, keeping the horizontal offset.
            if (edit.scrollY != 0) {
                edit.scrollTo(edit.scrollX, 0)
            }
        }
    }

    private fun collectEditTexts(view: View, destination: MutableList<EditText>) {
        // Depth-first walk that collects every EditText in child order, including nested ones.
        when (view) {
            is EditText -> destination.add(view)
            is ViewGroup -> {
                for (i in 0 until view.childCount) {
                    collectEditTexts(view.getChildAt(i), destination)
                }
            }
            else -> Unit
        }
    }

    companion object {
        /**
         * Public, so other code can locate the saved avatar in filesDir.
         */
        const val AVATAR_FILE = "avatar_custom.jpg"
        /**
         * Minimum longest side kept after downsampling, in pixels.
         */
        private const val AVATAR_TARGET_PX = 512
    }
}
