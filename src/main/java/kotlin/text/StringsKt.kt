/*
 * Single-call aliases over the standard String functions. Several take their subject text as a
 * plain parameter instead of the receiver. indexOfWithDefaults uses the bit-mask convention shared
 * with the collection helpers.
 */
package kotlin.text

import kotlin.random.Random

public fun String.afterLastDot(): String = substringAfterLast('.')

/**
 * With no '.', the whole string is returned.
 */
public fun String.beforeLastDot(): String = substringBeforeLast(".")

public fun String.trimmed(): CharSequence = (this as CharSequence).trim()

public fun String.containsIgnoringCase(other: CharSequence): Boolean = contains(other, ignoreCase = true)

public fun isCharIn(char: Char, text: String): Boolean = text.contains(char)

public fun String.containsCaseSensitive(other: String): Boolean = contains(other, ignoreCase = false)

/**
 * An empty string stays empty rather than throwing.
 */
public fun String.withoutFirstChar(): String = drop(1)

public fun String.endsWithIgnoringCase(other: String): Boolean = endsWith(other, ignoreCase = true)

public fun isLastCharOf(char: Char, text: String): Boolean = text.endsWith(char, ignoreCase = false)

public fun String.hasSuffix(other: String): Boolean = endsWith(other)

public fun String.equalsIgnoringCase(other: String): Boolean = equals(other, ignoreCase = true)

public fun String.firstCharOrNull(): Char? = firstOrNull()

/**
 * An empty string gives -1.
 */
public fun String.lastCharIndex(): Int = lastIndex

// Bit 2 of defaults makes startIndex fall back to 0.
public fun String.indexOfWithDefaults(char: Char, startIndex: Int, defaults: Int): Int =
    indexOf(char, if ((defaults and 2) != 0) 0 else startIndex, ignoreCase = false)

/**
 * A string already at least length long comes back unchanged. Padding uses spaces, and a negative
 * length throws.
 */
public fun padRight(length: Int, text: String): String = text.padEnd(length)

/**
 * Example: zeroPadded(4, "7") gives "0007", while "12345" stays as it is.
 */
public fun zeroPadded(length: Int, text: String): String = text.padStart(length, '0')

/**
 * Draws one character uniformly from the fixed pool.
 */
public fun randomCodeChar(random: Random.Default): Char = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random(random)

/**
 * Compares length characters of the receiver, from thisOffset, against the start of the literal,
 * ignoring case; for example, "inf" with offset 0 and length 3 gives true. Out-of-range offsets or
 * lengths give false rather than throwing.
 */
public fun String.matchesInfinityAt(thisOffset: Int, length: Int): Boolean = regionMatches(thisOffset, "Infinity", 0, length, ignoreCase = true)

public fun String.withoutRupeeSign(): String = removePrefix("\u20b9")

public fun repeated(n: Int, text: String): String = text.repeat(n)

public fun String.replaceChar(oldChar: Char, newChar: Char): String = replace(oldChar, newChar)

public fun String.replaceText(oldValue: String, newValue: String): String = replace(oldValue, newValue)

/**
 * A limit of 0 means no cap on the number of pieces, and empty pieces between adjacent delimiters
 * are kept.
 */
public fun String.splitOn(vararg delimiters: Char): List<String> = split(*delimiters, ignoreCase = false, limit = 0)

public fun String.splitOn(vararg delimiters: String): List<String> = split(*delimiters, ignoreCase = false, limit = 0)

public fun String.startsWithMinus(): Boolean = startsWith('-')

public fun String.hasPrefix(other: String): Boolean = startsWith(other)

/**
 * With no '$', the whole string is returned.
 */
public fun String.afterDollar(): String = substringAfter('$')

public fun String.afterFirst(delimiter: String): String = substringAfter(delimiter)

/**
 * With no '.', the result is empty, unlike afterLastDot, which returns the whole string.
 */
public fun String.afterLastDotOrEmpty(): String = substringAfterLast('.', "")
