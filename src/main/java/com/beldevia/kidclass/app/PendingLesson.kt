package com.beldevia.kidclass.app

/** 待进入的课：系列与单集标识。 */
data class PendingLesson(val seriesSlug: String, val episodeSlug: String)
