package com.beldevia.kidclass.app

import com.beldevia.kidclass.production.EpisodeRouteData
import com.tencent.kuikly.compose.ComposeContainer
import com.tencent.kuikly.compose.setContent
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class BeldeviaRootPage : ComposeContainer() {
    override fun willInit() {
        super.willInit()
        // The root receives openLocalMedia as its callback for starting local playback.
        setContent { ExperienceRoot(::openLocalMedia) }
    }

    internal fun openLocalMedia(route: EpisodeRouteData, episodeIds: Map<String, String>) {
        // The id map becomes its own JSON object and is sent as a string under episode_ids.
        val encodedIds = JSONObject().also { result -> episodeIds.forEach { (slug, id) -> result.put(slug, id) } }
        val parameters = JSONObject()
            .put("episode_slug", route.slug)
            .put("content_version", EXPERIENCE_CONTENT_VERSION)
            .put("initial_position_millis", route.initialPositionMillis)
            .put("episode_ids", encodedIds.toString())
        (acquireModule<RouterModule>("KRRouterModule")).openPage(LOCAL_MEDIA_ROUTE_NAME, parameters)
    }
}
