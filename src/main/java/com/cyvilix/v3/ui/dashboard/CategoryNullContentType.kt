package com.cyvilix.v3.ui.dashboard

/**
 * Tipo de contenido por defecto: `null` para cualquier elemento.
 */
val CategoryNullContentType: (Any?) -> Nothing? = { null }
