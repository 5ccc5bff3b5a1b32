package com.cyvilix.v3.ui.design.components

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Alt/yan tab bar'larda kullanılan hedef tanımı. Her hedefin
 * `key`'i, label'ı ve ikonu var.
 */
data class IzNavDestination(
    val key: String,
    val label: String,
    val icon: ImageVector,
)
