/*
 * One-line aliases over the standard coerce, random and step functions. clampTo throws for an
 * empty range, and stepBy throws for a non-positive step.
 */
package kotlin.ranges

import kotlin.random.Random

public fun Double.atLeastOne(): Double = coerceAtLeast(1.0)

public fun Double.clampToUnit(): Double = coerceIn(0.0, 1.0)

public fun Float.clampToPercent(): Float = coerceIn(0.0f, 100.0f)

public fun Long.clampTo(range: LongRange): Long = coerceIn(range)

public fun IntRange.randomValue(random: Random.Default): Int = this.random(random)

public fun IntRange.stepBy(step: Int): IntProgression = this.step(step)
