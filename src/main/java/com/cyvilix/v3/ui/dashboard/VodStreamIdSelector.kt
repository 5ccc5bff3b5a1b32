/*
 * Key function for movie rows that returns each row's id as its lazy-list key.
 */
package com.cyvilix.v3.ui.dashboard

import com.cyvilix.v3.data.local.VodStreamWithCategory

class VodStreamIdSelector : (VodStreamWithCategory) -> Any {
    override fun invoke(row: VodStreamWithCategory): Any {
        return row.id
    }
}
