@file:JvmName("FallDetectorKt")

package com.ralroria.guardian

/**
 * These let a FloatArray be destructured; each throws if the array has fewer than three elements.
 */
operator fun FloatArray.component1(): Float = get(0)
operator fun FloatArray.component2(): Float = get(1)
operator fun FloatArray.component3(): Float = get(2)
