/*
 * Holds ordered series and optional audio and video picks, deriving each pick's home status once
 * at construction.
 */
package com.beldevia.kidclass.app

import com.beldevia.kidclass.production.SeriesSummary

data class HomeSeriesSelection(
    val ordered: List<SeriesSummary>,
    val audio: SeriesSummary?,
    val video: SeriesSummary?,
) {
    val audioStatus: HomeMediaStatus = mediaStatus(audio)
    val videoStatus: HomeMediaStatus = mediaStatus(video)

    companion object {
        // A null series yields a fixed placeholder title flagged false; otherwise the series title
        // flagged true.
        private fun mediaStatus(series: SeriesSummary?): HomeMediaStatus =
            if (series == null) HomeMediaStatus("内容制作中", false) else HomeMediaStatus(series.title, true)
    }
}
