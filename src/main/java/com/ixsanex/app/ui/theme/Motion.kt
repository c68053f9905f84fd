/*
 * Generic shortcuts to the app motion scheme's default and fast spatial and effects animation
 * specs, for any animated value type.
 */
package com.ixsanex.app.ui.theme

import androidx.compose.animation.core.FiniteAnimationSpec

fun <T> spatialDefault(): FiniteAnimationSpec<T> = appMotionScheme.defaultSpatialSpec()

fun <T> spatialFast(): FiniteAnimationSpec<T> = appMotionScheme.fastSpatialSpec()

fun <T> effectsDefault(): FiniteAnimationSpec<T> = appMotionScheme.defaultEffectsSpec()

fun <T> effectsFast(): FiniteAnimationSpec<T> = appMotionScheme.fastEffectsSpec()
