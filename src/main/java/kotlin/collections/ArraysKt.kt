/*
 * Thin wrappers over the standard array helpers. copyRange and copyPrefix forward to copyInto, and
 * the fill helpers overwrite every slot. The toCompactString variants print elements
 * comma-separated with no spaces inside square brackets, for example [1,2,3]. Each WithDefaults
 * variant takes a bit mask that chooses, for each parameter, whether the passed value or the
 * default is used.
 */
package kotlin.collections

import common.DefaultValues

public fun IntArray.copyRange(destination: IntArray, destinationOffset: Int, startIndex: Int, endIndex: Int) {
    this.copyInto(destination, destinationOffset, startIndex, endIndex)
}

public fun LongArray.copyRange(destination: LongArray, destinationOffset: Int, startIndex: Int, endIndex: Int) {
    this.copyInto(destination, destinationOffset, startIndex, endIndex)
}

public fun IntArray.copyPrefix(destination: IntArray, endIndex: Int) {
    this.copyInto(destination, endIndex = endIndex)
}

// Bit 8 of defaults makes endIndex fall back to the size of this array.
public fun Array<out Any?>.copyPrefixWithDefaults(destination: Array<Any?>, endIndex: Int, defaults: Int) {
    // Example: defaults = 8 copies all size elements to index 0, whatever endIndex is. defaults =
    // 0 copies indices 0 until endIndex, and an endIndex past size throws.
    this.copyInto(destination, 0, 0, if ((defaults and 8) != 0) size else endIndex)
}

public fun Array<Any?>.copyRange(destination: Array<Any?>, destinationOffset: Int, startIndex: Int, endIndex: Int) {
    this.copyInto(destination, destinationOffset, startIndex, endIndex)
}

public fun ShortArray.copyRange(destination: ShortArray, destinationOffset: Int, startIndex: Int, endIndex: Int) {
    this.copyInto(destination, destinationOffset, startIndex, endIndex)
}

/**
 * Arrays with fewer than two elements give an empty list.
 */
public fun Array<out Any?>.dropFirstTwo(): List<Any?> = drop(2)

public fun IntArray.fillWithMinusOne() {
    fill(-1)
}

public fun Array<Any?>.fillWithEmpty() {
    fill(DefaultValues.EMPTY)
}

public fun <T> Array<out T>.joinInAngleBracketsTo(buffer: StringBuilder, transform: ((T) -> CharSequence)?) {
    // With a null transform, each element is appended in its default string form.
    joinTo(buffer, prefix = "<", postfix = ">", transform = transform)
}

public fun DoubleArray.toCompactString(): String {
    return joinToString(",", "[", "]")
}

public fun FloatArray.toCompactString(): String {
    return joinToString(",", "[", "]")
}

public fun IntArray.toCompactString(): String {
    return joinToString(",", "[", "]")
}

public fun LongArray.toCompactString(): String {
    return joinToString(",", "[", "]")
}

// Each set bit of defaults makes separator (1), prefix (2) or postfix (4) fall back to its default value.
public fun <T> Array<out T>.joinToStringWithDefaults(separator: String?, prefix: String?, postfix: String?, defaults: Int): String {
    // Example: defaults = 3 uses ", " and "" for separator and prefix but still needs postfix. A
    // null in any parameter whose bit is clear throws on !!.
    return joinToString(
        if ((defaults and 1) != 0) ", " else separator!!,
        if ((defaults and 2) != 0) "" else prefix!!,
        if ((defaults and 4) != 0) "" else postfix!!
    )
}

public fun ShortArray.toCompactString(): String {
    return joinToString(",", "[", "]")
}
