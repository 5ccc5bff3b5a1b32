/*
 * Enumerates exactly three image kinds, declared in order: Live, Movie, Series.
 */
package com.cyvilix.v3.ui.dashboard

enum class ImageKind { Live, Movie, Series }
