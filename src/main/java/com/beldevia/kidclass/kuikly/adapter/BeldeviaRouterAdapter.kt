/*
 * Opens the local media player activity from a Kuikly page-open request, but only when a session
 * access token exists and the page data passes strict validation. openPage flattens the JSON page
 * data into a map and asks routeDecision for a verdict. On approval, openPage re-encodes the
 * episode ID map into a single intent extra. routeDecision checks the route name, the exact key
 * set, value types, content version, known slug and position bounds, then hands the episode ID map
 * to parseEpisodeIds.
 */
package com.beldevia.kidclass.kuikly.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.beldevia.kidclass.app.EXPERIENCE_CONTENT_VERSION
import com.beldevia.kidclass.app.LOCAL_MEDIA_ROUTE_NAME
import com.beldevia.kidclass.media.LocalMediaPlayerActivity
import com.beldevia.kidclass.production.ProductionAuthApi
import com.beldevia.kidclass.production.ProductionMediaContract
import com.tencent.kuikly.core.render.android.adapter.IKRRouterAdapter
import java.util.UUID
import org.json.JSONObject

object BeldeviaRouterAdapter : IKRRouterAdapter {
    override fun openPage(context: Context, pageName: String, pageData: JSONObject) {
        val decision = routeDecision(
            pageName = pageName,
            pageData = pageData.keys().asSequence().associateWith { key -> pageData.opt(key) },
            authenticated = ProductionAuthApi.accessTokenOrNull() != null,
        )
        // A rejected request is dropped silently, and the caller gets no error.
        if (!decision.allowed) return
        val intent = Intent(context, LocalMediaPlayerActivity::class.java)
            .putExtra("episode_slug", decision.episodeSlug)
            .putExtra("content_version", decision.contentVersion)
            .putExtra("initial_position_millis", decision.initialPositionMillis)
            .putExtra("episode_ids", encodeEpisodeIds(decision.episodeIds))
        // Android requires the new-task flag when an activity is started from a context that is
        // not an Activity.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    override fun closePage(context: Context) {
        (context as? Activity)?.finish()
    }
}

fun routeDecision(
    pageName: String,
    pageData: Map<String, Any?>,
    authenticated: Boolean,
): RouteDecision {
    if (!authenticated || pageName != LOCAL_MEDIA_ROUTE_NAME) {
        return RouteDecision(allowed = false)
    }
    val allowedKeys = setOf("episode_slug", "content_version", "initial_position_millis", "episode_ids")
    // The key sets must be exactly equal, so a missing key or an extra key rejects the request.
    if (pageData.keys != allowedKeys) return RouteDecision(allowed = false)
    val slug = pageData["episode_slug"] as? String ?: return RouteDecision(allowed = false)
    val contentVersion = pageData["content_version"] as? String ?: return RouteDecision(allowed = false)
    // Only a boxed Int passes this cast, so a Long or Double value is rejected even when it is
    // small.
    val position = pageData["initial_position_millis"] as? Int ?: return RouteDecision(allowed = false)
    if (contentVersion != EXPERIENCE_CONTENT_VERSION) return RouteDecision(allowed = false)
    val route = ProductionMediaContract.routeForKnownSlug(slug) ?: return RouteDecision(allowed = false)
    // For a 90-second episode, the accepted range is 0 to 90000 milliseconds inclusive.
    if (position !in 0..route.durationSeconds * 1_000) {
        return RouteDecision(allowed = false)
    }
    val encodedIds = pageData["episode_ids"] as? String ?: return RouteDecision(allowed = false)
    val ids = parseEpisodeIds(encodedIds) ?: return RouteDecision(allowed = false)
    return RouteDecision(true, slug, contentVersion, position, ids)
}

private const val MAX_SERIES_LESSONS: Int = 2_000

private val LESSON_SLUG: Regex = Regex("^[a-z0-9]+(?:-[a-z0-9]+)*$")

/** Returns null unless every key is a lesson slug and every value a canonical UUID string. */
fun parseEpisodeIds(encoded: String): Map<String, String>? {
    if (encoded.length > 64 * 1024) return null
    val json = runCatching { JSONObject(encoded) }.getOrNull() ?: return null
    if (json.length() > MAX_SERIES_LESSONS) return null
    val ids = LinkedHashMap<String, String>()
    // The return inside this inline forEach exits parseEpisodeIds, so one bad entry rejects the
    // whole map.
    json.keys().forEach { slug ->
        val id = json.opt(slug) as? String ?: return null
        if (!slug.matches(LESSON_SLUG) || slug.length > 80) return null
        val canonical = runCatching { UUID.fromString(id).toString() }.getOrNull()
        // Round-tripping through UUID rejects uppercase and any other non-canonical spelling.
        if (canonical != id) return null
        ids.put(slug, id)
    }
    return ids
}

/**
 * Produces the JSON object form that parseEpisodeIds reads back.
 */
fun encodeEpisodeIds(ids: Map<String, String>): String {
    val json = JSONObject()
    ids.forEach { (slug, id) -> json.put(slug, id) }
    return json.toString()
}
