/*
 * Click handler that passes its fixed profile to onSelect on each invocation.
 */
package com.cyvilix.v3.ui.profile

import com.cyvilix.v3.data.AppProfile

internal class ProfileSelectClick(
    private val onSelect: (AppProfile) -> Unit,
    private val profile: AppProfile,
) : () -> Unit {
    override fun invoke() {
        onSelect(profile)
    }
}
