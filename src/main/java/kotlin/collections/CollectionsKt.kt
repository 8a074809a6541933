package kotlin.collections

import java.util.EnumSet

public fun <T> MutableCollection<in T>.a(iterable: Iterable<T>) {
    addAll(iterable)
}

public fun <T> MutableCollection<in T>.b(sequence: Sequence<T>) {
    addAll(sequence)
}

public fun ArrayList<Float>.c(): Double = average()

/**
 * Non-collections report 10 as a size guess, not their real count.
 */
public fun <T> Iterable<T>.d(): Int = if (this is Collection<*>) size else 10

public fun <T> Collection<T>.e(element: T): Boolean = contains(element)

public fun <T> Set<T>.f(): T? = firstOrNull()

public fun <T> Iterable<T>.g(buffer: StringBuilder, separator: String): Appendable = joinTo(buffer, separator)

// Each set bit of defaults makes separator (1), prefix (2), postfix (4) or transform (32) fall back to its default value.
public fun <T> Iterable<T>.h(separator: String?, prefix: String?, postfix: String?, transform: ((T) -> CharSequence)?, defaults: Int): String =
    joinToString(
        if ((defaults and 1) != 0) ", " else separator!!,
        if ((defaults and 2) != 0) "" else prefix!!,
        if ((defaults and 4) != 0) "" else postfix!!,
        transform = if ((defaults and 32) != 0) null else transform
    )

/**
 * Throws NoSuchElementException on an empty list.
 */
public fun <T> ArrayList<T>.i(): T = last()

/**
 * Returns null for an empty list instead of throwing.
 */
public fun <T : Comparable<T>> ArrayList<T>.j(): T? = minOrNull()

public fun <T> MutableList<T>.k(predicate: (T) -> Boolean) {
    removeAll(predicate)
}

public fun <E : Enum<E>> EnumSet<E>.l(predicate: (E) -> Boolean) {
    retainAll(predicate)
}

/**
 * Throws unless the collection holds exactly one element.
 */
public fun <T> Collection<T>.m(): T = single()

public fun <T> Iterable<T>.n(comparator: Comparator<in T>): List<T> = sortedWith(comparator)

public fun ArrayList<Byte>.o(): ByteArray = toByteArray()

public fun List<Int>.p(): IntArray = toIntArray()

public fun <T> Set<T>.q(): MutableSet<T> = toMutableSet()

/**
 * Chunks of 20 with partial windows kept: 45 items give lists of 20, 20 and 5.
 */
public fun <T> List<T>.r(): List<List<T>> = windowed(20, 20, true)

/**
 * The result is as long as the shorter side; extra elements are dropped.
 */
public fun <T, R> Iterable<T>.s(other: ArrayList<R>): List<Pair<T, R>> = zip(other)
