package com.cyvilix.v3.data

/** Profile gate state as the UI sees it. */
data class ProfileState(
    val playlistId: String? = null,
    val profiles: List<AppProfile> = emptyList(),
    val activeProfileId: String? = null,
    val pickerVisible: Boolean = false,
) {
    /**
     * This is null when activeProfileId is null or matches no loaded profile. If ids repeat, the
     * first match wins.
     */
    val activeProfile: AppProfile? get() = profiles.firstOrNull { it.id == activeProfileId }
}
