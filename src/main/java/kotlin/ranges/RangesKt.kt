package kotlin.ranges

import kotlin.random.Random

/**
 * Values below 1.0 become 1.0; there is no upper bound.
 */
public fun Double.a(): Double = coerceAtLeast(1.0)

public fun Double.b(): Double = coerceIn(0.0, 1.0)

public fun Float.c(): Float = coerceIn(0.0f, 100.0f)

public fun Long.d(range: LongRange): Long = coerceIn(range)

/**
 * Throws for an empty range.
 */
public fun IntRange.e(random: Random.Default): Int = this.random(random)

public fun IntRange.f(step: Int): IntProgression = this.step(step)
