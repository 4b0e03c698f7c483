package com.beldevia.kidclass.kuikly.adapter

import android.content.Context
import android.graphics.Typeface
import android.util.DisplayMetrics
import android.util.Log
import android.widget.EditText
import com.beldevia.kidclass.FixedFontScale
import com.tencent.kuikly.core.render.android.KuiklyContextParams
import com.tencent.kuikly.core.render.android.adapter.IKRFontAdapter

const val FONT_REGULAR = "jiangcheng_400"
const val FONT_BOLD    = "jiangcheng_700"

/**
 * Loads the bundled Jiangcheng faces for the logical font family names used by the shared
 * Kuikly pages. Loaded typefaces are cached for the lifetime of the adapter; families without a
 * bundled face are logged and resolve to no typeface.
 */
class BeldeviaFontAdapter(private val context: Context) : IKRFontAdapter {
    private companion object {
        const val TAG = "BeldeviaFont"

        // Bundled font file per logical family: 400 is the regular weight, 700 the bold one.
        val ASSETS = mapOf(
            FONT_REGULAR to "fonts/$FONT_REGULAR.ttf",
            FONT_BOLD to "fonts/$FONT_BOLD.ttf",
        )
    }

    /**
     * A stored null counts as absent for getOrPut, so unknown or failed families are looked up and
     * logged again on every call.
     */
    private val cache = mutableMapOf<String, Typeface?>()

    /**
     * Lazy, so the wrapped context is built on the first metrics request and then reused.
     */
    private val designMetricsContext: Context by lazy { FixedFontScale.wrap(context) }

    override fun getTypeface(fontFamily: String, result: (Typeface?) -> Unit) =
        result(load(fontFamily))

    /**
     * The context parameters are not used; both overloads resolve a family the same way.
     */
    override fun getTypeface(
        fontFamily: String,
        contextParams: KuiklyContextParams?,
        result: (Typeface?) -> Unit,
    ) = result(load(fontFamily))

    /**
     * Applies the regular Jiangcheng face to a native input field, leaving the field unchanged
     * if the face can't be loaded or is already set.
     */
    fun applyToInput(field: EditText) {
        val typeface = load(FONT_REGULAR) ?: return
        // Assigns only when the field's current typeface is a different instance.
        if (field.typeface != typeface) field.typeface = typeface
    }

    /**
     * Lookups and inserts are serialized on the cache map, so concurrent callers share one loaded
     * Typeface per family.
     */
    private fun load(fontFamily: String): Typeface? = synchronized(cache) {
        cache.getOrPut(fontFamily) {
            val path = ASSETS[fontFamily] ?: run {
                Log.w(TAG, "no bundled face for family '$fontFamily'")
                // Leaves only the getOrPut lambda, with a null result for the family.
                return@getOrPut null
            }
            // A missing or unreadable font file yields null instead of an exception.
            runCatching { Typeface.createFromAsset(context.assets, path) }
                .onSuccess { Log.i(TAG, "loaded $path for '$fontFamily'") }
                .onFailure { Log.w(TAG, "failed to load $path for '$fontFamily'", it) }
                .getOrNull()
        }
    }

    // Metrics come from a fixed-font-scale context, so page font sizes follow the design metrics
    // rather than the system font scale.
    override fun getDisplayMetrics(useHostMetrics: Boolean?): DisplayMetrics =
        designMetricsContext.resources.displayMetrics

    // Identity: font sizes are used as given, without further scaling.
    override fun scaleFontSize(fontSize: Float): Float = fontSize
}
