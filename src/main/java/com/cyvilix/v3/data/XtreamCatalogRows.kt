/*
 * Converts the panel's category and item lists for one playlist into the rows the database stores.
 * All the work happens eagerly in the property initializers, in declaration order. Categories are
 * grouped by type, the adult category ids are collected, and the category rows are built. The
 * stream rows are built last, reading both the adult ids and the live category rows, so the
 * declarations must stay in this order. Each item's position in its filtered list becomes its
 * sortIndex, counted from 0 within each type.
 */
package com.cyvilix.v3.data

import com.cyvilix.v3.data.local.CategoryEntity
import com.cyvilix.v3.data.local.LiveStreamEntity
import com.cyvilix.v3.data.local.SeriesEntity
import com.cyvilix.v3.data.local.VodStreamEntity
import com.cyvilix.v3.networking.XtreamCategory
import com.cyvilix.v3.networking.XtreamLiveStream
import com.cyvilix.v3.networking.XtreamSeries
import com.cyvilix.v3.networking.XtreamVODStream

/**
 * The downloaded catalogue as database rows for one playlist, in the panel's order. Entries
 * without an id are left out. With [filterAdult], adult categories and every item in one, or with
 * an adult title, are left out too.
 */
internal class XtreamCatalogRows(
    pid: String,
    private val filterAdult: Boolean,
    categories: Triple<List<XtreamCategory>, List<XtreamCategory>, List<XtreamCategory>>,
    streams: Triple<List<XtreamLiveStream>, List<XtreamVODStream>, List<XtreamSeries>>,
) {
    /**
     * mapOf keeps insertion order, so categoryRows lists the live categories first, then vod, then
     * series.
     */
    private val byType = mapOf("live" to categories.first, "vod" to categories.second, "series" to categories.third)

    /**
     * Without filtering, the map is empty, so every lookup below yields an empty set and no
     * category is excluded. For example, live categories {"1": "News", "2": "Adult Films"} give
     * adult["live"] = {"2"}.
     */
    private val adult: Map<String, Set<String>> = if (!filterAdult) emptyMap() else byType.mapValues { (_, list) ->
        list.filter { AdultContentFilter.isAdultCategoryName(it.categoryName) }.mapNotNull { it.categoryId }.toSet()
    }

    /**
     * Categories with a null id are dropped before mapIndexed, so the !! cannot fail, and
     * sortIndex counts only the kept categories. In the example above, with category "2" removed,
     * News gets index 0 and the next kept live category gets 1.
     */
    val categoryRows: List<CategoryEntity> = byType.flatMap { (type, list) ->
        list.filter { it.categoryId != null && it.categoryId !in adult[type].orEmpty() }
            .mapIndexed { index, c -> CategoryEntity(c.categoryId!!, c.categoryName.orEmpty(), type, pid, index) }
    }

    /**
     * Built from the filtered rows, so it holds only live category ids that the panel listed and
     * that were not excluded.
     */
    private val liveCategoryIds = categoryRows.filter { it.type == "live" }.map { it.id }.toSet()

    /** False, when filtering, for an item of an adult category or with an adult title. */
    private fun keep(type: String, categoryId: String?, name: String?): Boolean =
        categoryId !in adult[type].orEmpty() && !(filterAdult && AdultContentFilter.isAdultCategoryName(name))

    /**
     * Items with a null streamId are dropped before indexing, so the !! holds. When filtering,
     * keep also drops an item whose category id is adult for its type or whose own name matches,
     * such as "Adult Channel" listed under News.
     */
    val liveRows: List<LiveStreamEntity> = streams.first
        .filter { it.streamId != null && keep("live", it.categoryId, it.name) }
        .mapIndexed { index, s ->
            LiveStreamEntity(
                streamId = s.streamId!!,
                name = s.name.orEmpty(),
                streamIcon = s.streamIcon,
                epgChannelId = s.epgChannelId,
                // live_streams references live_categories: a category the panel did not list is dropped.
                categoryId = s.categoryId?.takeIf { it in liveCategoryIds },
                sortIndex = index,
                playlistId = pid,
            )
        }

    /**
     * A missing or unparsable added value is stored as 0: "12345" becomes 12345 and "abc" becomes
     * 0. categoryId is kept as given and is not checked against the category rows.
     */
    val vodRows: List<VodStreamEntity> = streams.second
        .filter { it.streamId != null && keep("vod", it.categoryId, it.name) }
        .mapIndexed { index, s ->
            VodStreamEntity(
                streamId = s.streamId!!,
                name = s.name.orEmpty(),
                streamIcon = s.streamIcon,
                categoryId = s.categoryId,
                containerExtension = s.containerExtension,
                rating = s.rating,
                added = s.added?.toLongOrNull() ?: 0,
                sortIndex = index,
                playlistId = pid,
            )
        }

    /**
     * Series are keyed by seriesId rather than a stream id, and the same adult rules apply under
     * the type "series".
     */
    val seriesRows: List<SeriesEntity> = streams.third
        .filter { it.seriesId != null && keep("series", it.categoryId, it.name) }
        .mapIndexed { index, s ->
            SeriesEntity(
                seriesId = s.seriesId!!,
                name = s.name.orEmpty(),
                cover = s.cover,
                plot = s.plot,
                genre = s.genre,
                rating = s.rating,
                categoryId = s.categoryId,
                sortIndex = index,
                playlistId = pid,
                cast = s.cast,
                director = s.director,
                releaseDate = s.releaseDate,
                lastModified = s.lastModified,
                rating5Based = s.rating5Based,
                backdropPath = s.backdropPath,
                youtubeTrailer = s.youtubeTrailer,
                episodeRunTime = s.episodeRunTime,
            )
        }
}
