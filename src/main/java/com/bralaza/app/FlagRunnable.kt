/*
 * Runs one of two flag handlers on the shared flag: kind 0 goes to the customer-home handler, and
 * any other value goes to the shop-owner handler.
 */
package com.bralaza.app

import kotlin.jvm.internal.Ref

class FlagRunnable(val flag: Ref.BooleanRef, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> `CustomerHomeActivity$onCreate$1`.clearBackPressedFlag(flag)
            else -> `ShopOwnerHomeActivity$onCreate$1`.resetBackPressed(flag)
        }
    }
}
