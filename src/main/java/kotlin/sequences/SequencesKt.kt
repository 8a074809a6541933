package kotlin.sequences

import java.lang.reflect.Type

/**
 * Calls nextFunction until it first returns null, which ends the sequence.
 */
public fun <T : Any> a(nextFunction: () -> T?): Sequence<T> = generateSequence(nextFunction)

/**
 * A null nextType gives an empty sequence; otherwise it walks until nextFunction returns null.
 */
public fun b(nextType: Type?, nextFunction: (Type) -> Type?): Sequence<Type> = generateSequence(nextType, nextFunction)

public fun <T> Sequence<T>.c(): String = joinToString(separator = "\n")
