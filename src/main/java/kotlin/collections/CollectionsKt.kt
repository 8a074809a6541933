/*
 * Single-call aliases over the standard collection functions, so each result and failure matches
 * the wrapped function. joinToStringWithDefaults uses the same bit-mask scheme as its array
 * counterpart and adds bit 32 for transform.
 */
package kotlin.collections

import java.util.EnumSet

public fun <T> MutableCollection<in T>.addAllFrom(iterable: Iterable<T>) {
    addAll(iterable)
}

public fun <T> MutableCollection<in T>.addAllFrom(sequence: Sequence<T>) {
    addAll(sequence)
}

public fun ArrayList<Float>.mean(): Double = average()

/**
 * A plain Iterable has no known size, so it gives 10; a three-element list gives 3.
 */
public fun <T> Iterable<T>.sizeGuess(): Int = if (this is Collection<*>) size else 10

public fun <T> Collection<T>.hasElement(element: T): Boolean = contains(element)

public fun <T> Set<T>.firstElementOrNull(): T? = firstOrNull()

public fun <T> Iterable<T>.joinToBuffer(buffer: StringBuilder, separator: String): Appendable = joinTo(buffer, separator)

// Each set bit of defaults makes separator (1), prefix (2), postfix (4) or transform (32) fall back to its default value.
public fun <T> Iterable<T>.joinToStringWithDefaults(separator: String?, prefix: String?, postfix: String?, transform: ((T) -> CharSequence)?, defaults: Int): String =
    joinToString(
        if ((defaults and 1) != 0) ", " else separator!!,
        if ((defaults and 2) != 0) "" else prefix!!,
        if ((defaults and 4) != 0) "" else postfix!!,
        transform = if ((defaults and 32) != 0) null else transform
    )

/**
 * Throws NoSuchElementException on an empty list.
 */
public fun <T> ArrayList<T>.lastElement(): T = last()

public fun <T : Comparable<T>> ArrayList<T>.smallestOrNull(): T? = minOrNull()

public fun <T> MutableList<T>.removeWhere(predicate: (T) -> Boolean) {
    removeAll(predicate)
}

public fun <E : Enum<E>> EnumSet<E>.retainWhere(predicate: (E) -> Boolean) {
    retainAll(predicate)
}

/**
 * Throws for an empty collection and for one holding more than one element.
 */
public fun <T> Collection<T>.onlyElement(): T = single()

public fun <T> Iterable<T>.sortedUsing(comparator: Comparator<in T>): List<T> = sortedWith(comparator)

public fun ArrayList<Byte>.toBytes(): ByteArray = toByteArray()

public fun List<Int>.toInts(): IntArray = toIntArray()

public fun <T> Set<T>.mutableCopy(): MutableSet<T> = toMutableSet()

/**
 * The step equals the window size and partial windows are kept, so 45 items give chunks of 20, 20
 * and 5.
 */
public fun <T> List<T>.chunksOfTwenty(): List<List<T>> = windowed(20, 20, true)

/**
 * The result is as long as the shorter input, and extra elements are dropped.
 */
public fun <T, R> Iterable<T>.pairedWith(other: ArrayList<R>): List<Pair<T, R>> = zip(other)
