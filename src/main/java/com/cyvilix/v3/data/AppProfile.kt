package com.cyvilix.v3.data

/** A viewer profile: its avatar is an index into the avatar set, genres are the chosen ones. */
data class AppProfile(
    val id: String,
    val name: String,
    val avatar: Int = 0,
    val genres: Set<String> = emptySet(),
)
