package kotlin.text

import kotlin.random.Random

/**
 * With no '.', the whole string is returned.
 */
public fun String.A(): String = substringAfterLast('.')

/**
 * With no '.', the whole string is returned.
 */
public fun String.B(): String = substringBeforeLast(".")

public fun String.C(): CharSequence = (this as CharSequence).trim()

public fun String.a(other: CharSequence): Boolean = contains(other, ignoreCase = true)

public fun b(char: Char, text: String): Boolean = text.contains(char)

public fun String.c(other: String): Boolean = contains(other, ignoreCase = false)

/**
 * An empty string stays empty.
 */
public fun String.d(): String = drop(1)

public fun String.e(other: String): Boolean = endsWith(other, ignoreCase = true)

public fun f(char: Char, text: String): Boolean = text.endsWith(char, ignoreCase = false)

public fun String.g(other: String): Boolean = endsWith(other)

public fun String.h(other: String): Boolean = equals(other, ignoreCase = true)

public fun String.i(): Char? = firstOrNull()

public fun String.j(): Int = lastIndex

// Bit 2 of defaults makes startIndex fall back to 0.
public fun String.k(char: Char, startIndex: Int, defaults: Int): Int =
    indexOf(char, if ((defaults and 2) != 0) 0 else startIndex, ignoreCase = false)

public fun l(length: Int, text: String): String = text.padEnd(length)

/**
 * Pads on the left with zeros: "42" to length 5 gives "00042"; longer text is left as is.
 */
public fun m(length: Int, text: String): String = text.padStart(length, '0')

/**
 * Picks one character from this fixed alphabet, which leaves out I, O, 0 and 1.
 */
public fun n(random: Random.Default): Char = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random(random)

/**
 * Compares length characters of this string from thisOffset with the start of "Infinity", ignoring
 * case; false if either region runs past its string.
 */
public fun String.o(thisOffset: Int, length: Int): Boolean = regionMatches(thisOffset, "Infinity", 0, length, ignoreCase = true)

public fun String.p(): String = removePrefix("\u20b9")

public fun q(n: Int, text: String): String = text.repeat(n)

public fun String.r(oldChar: Char, newChar: Char): String = replace(oldChar, newChar)

public fun String.s(oldValue: String, newValue: String): String = replace(oldValue, newValue)

/**
 * A limit of 0 keeps every piece, including empty ones between adjacent delimiters.
 */
public fun String.t(vararg delimiters: Char): List<String> = split(*delimiters, ignoreCase = false, limit = 0)

public fun String.u(vararg delimiters: String): List<String> = split(*delimiters, ignoreCase = false, limit = 0)

public fun String.v(): Boolean = startsWith('-')

public fun String.w(other: String): Boolean = startsWith(other)

/**
 * With no '$', the whole string is returned.
 */
public fun String.x(): String = substringAfter('$')

public fun String.y(delimiter: String): String = substringAfter(delimiter)

/**
 * With no '.', the result is empty, unlike A, which returns the whole string.
 */
public fun String.z(): String = substringAfterLast('.', "")
