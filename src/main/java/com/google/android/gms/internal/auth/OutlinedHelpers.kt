/*
 * A stateless object of static helpers. They do small arithmetic, join strings, look up an element
 * by index and pass it to a callback, and insert fresh lists into maps. Some helpers attach a
 * property, made from a numbered object, to a FieldDescriptor.Builder and then build it. No state
 * is shared between calls, so their order does not matter.
 */
package com.google.android.gms.internal.auth

import android.util.Log
import com.google.android.gms.internal.firebase_auth_api.zzxt
import com.google.firebase.encoders.FieldDescriptor
import java.nio.ByteBuffer

object OutlinedHelpers {
    @JvmStatic
    fun C(num: Int) = when (num) {
        1 -> "INITIALIZE"
        2 -> "RESOURCE_CACHE"
        3 -> "DATA_CACHE"
        4 -> "SOURCE"
        5 -> "ENCODE"
        6 -> "FINISHED"
        else -> "null"
    }
    @JvmStatic
    fun A(num: Int, builder: FieldDescriptor.Builder) {
        // The FieldDescriptor from build() is discarded, so the call matters only through
        // withProperty on the caller's builder.
        builder.withProperty(
            com.google.android.gms.internal.mlkit_vision_barcode.zzfa().also { it.zza(num) }.zzb(),
        ).build()
    }
    @JvmStatic
    fun B(num: Int, builder: FieldDescriptor.Builder) = builder.withProperty(
        com.google.android.gms.internal.mlkit_vision_common.zzae().also { it.zza(num) }.zzb(),
    ).build()
    @JvmStatic
    fun a(a: Int, b: Int, c: Int) = com.google.android.gms.internal.mlkit_vision_barcode_bundled.zzdn.zzA(a) + b + c
    /**
     * Integer division truncates after the multiply, e.g. b(7, 3, 2, 1) = 21 / 2 + 1 = 11; c of
     * zero throws ArithmeticException.
     */
    @JvmStatic
    fun b(a: Int, b: Int, c: Int, d: Int) = a * b / c + d
    @JvmStatic
    fun c(s: CharSequence, name: String, fn: Function1<*, *>, m: String) = s.length
    /**
     * Unsigned addition wraps modulo 2^32, and a negative n converts to a large UInt, so d(5u, -1)
     * gives 4u.
     */
    @JvmStatic
    fun d(u: UInt, n: Int) = u + n.toUInt()
    @JvmStatic
    fun e(r: IntRange, n: Int) = r.endInclusive + n
    /**
     * i!! throws NullPointerException on null; putInt writes four bytes at the buffer's current
     * position, and array() returns the whole backing array.
     */
    @JvmStatic
    fun f(i: Int?, b: ByteBuffer) = zzxt.zza(b.putInt(i!!).array())
    @JvmStatic
    fun g(num: Int, builder: FieldDescriptor.Builder, name: String): FieldDescriptor.Builder {
        builder.withProperty(
            com.google.android.gms.internal.mlkit_common.zzay().also { it.zza(num) }.zzb(),
        ).build()
        return FieldDescriptor.builder(name)
    }
    @JvmStatic
    fun h(num: Int, builder: FieldDescriptor.Builder) = builder.withProperty(
        com.google.android.gms.internal.mlkit_common.zzay().also { it.zza(num) }.zzb(),
    ).build()
    @JvmStatic
    fun i(s: CharSequence, i: Int, fn: (Char) -> Any?) = fn(s[i])
    @JvmStatic
    fun j(a: UByteArray, i: Int, fn: (UByte) -> Any?) = fn(a[i])
    @JvmStatic
    fun k(a: UIntArray, i: Int, fn: (UInt) -> Any?) = fn(a[i])
    @JvmStatic
    fun l(a: ULongArray, i: Int, fn: (ULong) -> Any?) = fn(a[i])
    @JvmStatic
    fun m(a: UShortArray, i: Int, fn: (UShort) -> Any?) = fn(a[i])
    @JvmStatic
    fun n(n: Int, prefix: String): String = StringBuilder(prefix).append(n).toString()
    @JvmStatic
    fun o(a: String, b: String, c: String): StringBuilder = StringBuilder(a).append(b).append(c)
    @JvmStatic
    fun q(map: MutableMap<Any?, Any?>, key: Any?): ArrayList<Any?> {
        val l = ArrayList<Any?>()
        // put replaces any existing value for key, so an earlier list stored there is lost.
        map.put(key, l)
        return l
    }
    @JvmStatic
    fun p(map: LinkedHashMap<Any?, Any?>, key: Any?): ArrayList<Any?> {
        val l = ArrayList<Any?>()
        // When key already exists, a LinkedHashMap keeps it at its original position.
        map.put(key, l)
        return l
    }
    @JvmStatic
    fun r(c: Iterable<*>, name: String, fn: Function1<*, *>, m: String) = c.iterator()
    @JvmStatic
    fun s(c: Sequence<*>, name: String, fn: Function1<*, *>, m: String) = c.iterator()
    @JvmStatic
    fun t(num: Int, builder: FieldDescriptor.Builder) {
        builder.withProperty(
            com.google.android.gms.internal.mlkit_common.zzay().also { it.zza(num) }.zzb(),
        ).build()
    }
    @JvmStatic
    fun u(v: Any?) { if (v != null) throw ClassCastException() }
    @JvmStatic
    fun v(prefix: String, msg: String, tag: String) { Log.e(tag, StringBuilder(prefix).append(msg).toString()) }
    @JvmStatic
    fun w(tag: Int, a: Int, b: Int) = com.google.android.recaptcha.internal.zzfk.zzy(tag) + a + b
    @JvmStatic
    fun x(tag: Int, a: Int, b: Int, c: Int) = com.google.android.recaptcha.internal.zzfk.zzy(tag) + a + b + c
    @JvmStatic
    fun y(num: Int, builder: FieldDescriptor.Builder, name: String): FieldDescriptor.Builder {
        builder.withProperty(
            com.google.android.gms.internal.mlkit_vision_barcode.zzfa().also { it.zza(num) }.zzb(),
        ).build()
        return FieldDescriptor.builder(name)
    }
    @JvmStatic
    fun z(num: Int, builder: FieldDescriptor.Builder) = builder.withProperty(
        com.google.android.gms.internal.mlkit_vision_barcode.zzfa().also { it.zza(num) }.zzb(),
    ).build()
}
