package com.beldevia.kidclass.kuikly.adapter

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.drawable.Animatable
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.Base64
import android.util.LruCache
import androidx.annotation.RequiresApi
import com.beldevia.kidclass.production.CoverImageStore
import com.tencent.kuikly.core.render.android.KuiklyRenderViewContext
import com.tencent.kuikly.core.render.android.adapter.HRImageLoadOption
import com.tencent.kuikly.core.render.android.adapter.IKRImageAdapter
import java.io.File

/**
 * Decodes the Kuikly image URI schemes the shared pages depend on: base64 data, bundled UI and
 * legacy home assets, the custom avatar and cached covers. Any other source yields no image.
 */
class BeldeviaImageAdapter(private val context: Context) : IKRImageAdapter {

    private companion object {
        const val LEGACY_HOME_PREFIX = "asset://legacy/home/"
        const val UI_PREFIX = "asset://ui/"
        const val AVATAR_PREFIX = "avatar://custom"
        const val COVER_PREFIX = "cover://"
        const val AVATAR_FILE = "avatar_custom.jpg"
        const val UI_ASSET_CACHE_ENTRIES = 96

        // Accept only relative `ui/...` asset paths of lowercase segments ending in .png or .gif,
        // so page data can't address `.` or `..` paths.
        val UI_ASSET_PATH = Regex("^ui(?:/[a-z0-9_]+)+\\.(?:png|gif)$")

        // The exact set of legacy home icons served from the asset bundle.
        val LEGACY_HOME_SOURCES = setOf(
            "${LEGACY_HOME_PREFIX}audio.png",
            "${LEGACY_HOME_PREFIX}video.png",
            "${LEGACY_HOME_PREFIX}mentor.png",
            "${LEGACY_HOME_PREFIX}checkin.png",
        )
    }

    private val uiAssetCache = LruCache<String, Drawable>(UI_ASSET_CACHE_ENTRIES)

    override fun fetchDrawable(
        imageLoadOption: HRImageLoadOption,
        callback: (Drawable?) -> Unit,
    ) {
        val source = imageLoadOption.src
        // The callback is always invoked synchronously, exactly once, with null for unrecognised
        // sources.
        callback(
            when {
                // The base64 flag wins over any prefix in the source.
                imageLoadOption.isBase64 -> decodeBase64(source)
                source.startsWith(UI_PREFIX) -> decodeUiAsset(source)
                source.startsWith(LEGACY_HOME_PREFIX) -> decodeLegacyHomeAsset(source)
                source.startsWith(AVATAR_PREFIX) -> decodeCustomAvatar()
                source.startsWith(COVER_PREFIX) -> decodeCover(source)
                else -> null
            },
        )
    }

    // A corrupt bundled file yields no image for that illustration rather than an exception.
    // Cached animated drawables are restarted if they have stopped.
    private fun decodeUiAsset(source: String): Drawable? {
        val assetPath = source.removePrefix("asset://")
        if (!UI_ASSET_PATH.matches(assetPath)) return null
        // A cached drawable instance is returned again, so a stopped animation is restarted before
        // reuse.
        uiAssetCache.get(assetPath)?.let { cached ->
            (cached as? Animatable)?.takeIf { !it.isRunning }?.start()
            return cached
        }

        val drawable = runCatching {
            // Below API 28 a GIF goes through BitmapFactory and is shown as a still image.
            if (assetPath.endsWith(".gif") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                decodeAnimatedAsset(assetPath)
            } else {
                context.assets.open(assetPath).use { stream ->
                    BitmapFactory.decodeStream(stream)?.let { BitmapDrawable(context.resources, it) }
                }
            }
        }.getOrNull() ?: return null
        uiAssetCache.put(assetPath, drawable)
        return drawable
    }

    // Decodes an animated asset and starts it looping indefinitely.
    @RequiresApi(Build.VERSION_CODES.P)
    private fun decodeAnimatedAsset(assetPath: String): Drawable {
        val source = ImageDecoder.createSource(context.assets, assetPath)
        return ImageDecoder.decodeDrawable(source).also { drawable ->
            (drawable as? AnimatedImageDrawable)?.apply {
                // Without this the animation would play only its encoded repeat count.
                repeatCount = AnimatedImageDrawable.REPEAT_INFINITE
                start()
            }
        }
    }

    // The custom avatar lives at a fixed file name in the app's private files directory.
    private fun decodeCustomAvatar(): Drawable? = runCatching {
        val file = File(context.filesDir, AVATAR_FILE)
        // A missing avatar throws here and becomes null through runCatching.
        require(file.isFile)
        // Not cached, so a replaced avatar file is picked up on the next load.
        BitmapFactory.decodeFile(file.absolutePath)?.let { BitmapDrawable(context.resources, it) }
    }.getOrNull()

    // Covers are resolved through CoverImageStore; a missing file yields no image.
    private fun decodeCover(source: String): Drawable? {
        // A cache hit skips the CoverImageStore lookup entirely.
        uiAssetCache.get(source)?.let { return it }
        val file = CoverImageStore.cachedFile(source.removePrefix(COVER_PREFIX)) ?: return null
        val drawable = runCatching {
            BitmapFactory.decodeFile(file.absolutePath)
                ?.let { BitmapDrawable(context.resources, it) }
        }.getOrNull() ?: return null
        uiAssetCache.put(source, drawable)
        return drawable
    }

    private fun decodeBase64(source: String): Drawable? = runCatching {
        // A `data:<mime>;base64,<payload>` URI carries the payload after the first comma.
        val encoded = source.substringAfter(',', missingDelimiterValue = "")
        require(encoded.isNotBlank())
        // Invalid base64 throws and yields null through runCatching.
        val bytes = Base64.decode(encoded, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { BitmapDrawable(context.resources, it) }
    }.getOrNull()

    // Only the fixed set of legacy home icons is read from the asset bundle.
    private fun decodeLegacyHomeAsset(source: String): Drawable? = runCatching {
        // Any other legacy path throws and yields null, so page data can't open arbitrary assets.
        require(source in LEGACY_HOME_SOURCES)
        val assetPath = source.removePrefix("asset://")
        context.assets.open(assetPath).use { stream ->
            BitmapFactory.decodeStream(stream)?.let { BitmapDrawable(context.resources, it) }
        }
    }.getOrNull()

    /**
     * The size comes straight from the drawable; BitmapDrawable scales it by the resources'
     * density.
     */
    override fun getDrawableWidth(
        kuiklyRenderViewContext: KuiklyRenderViewContext,
        drawable: Drawable,
    ): Float = drawable.intrinsicWidth.toFloat()

    override fun getDrawableHeight(
        kuiklyRenderViewContext: KuiklyRenderViewContext,
        drawable: Drawable,
    ): Float = drawable.intrinsicHeight.toFloat()
}
