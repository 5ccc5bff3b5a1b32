package com.cyvilix.v3.model

/** Where a playlist's content comes from: an Xtream panel account or an M3U file/URL. */
enum class PlaylistKind { XTREAM, M3U }
