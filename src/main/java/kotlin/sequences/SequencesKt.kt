/*
 * Wrappers over generateSequence, which ends at the first null, so typeSequence with a null start
 * yields nothing.
 */
package kotlin.sequences

import java.lang.reflect.Type

public fun <T : Any> sequenceUntilNull(nextFunction: () -> T?): Sequence<T> = generateSequence(nextFunction)

public fun typeSequence(nextType: Type?, nextFunction: (Type) -> Type?): Sequence<Type> = generateSequence(nextType, nextFunction)

public fun <T> Sequence<T>.joinLines(): String = joinToString(separator = "\n")
