package com.bralaza.app

/**
 * Holds the session-scoped shop context.
 */
object ShopSession {
    /** Effective shop ID. Empty = fall back to the supplied UID. */
    var shopId: String = ""

    /** True when the active session is a staff session. */
    var isStaff: Boolean = false

    /** Resolves the active shop ID — shopId when set, else the supplied fallback UID. */
    fun resolve(fallbackUid: String): String = if (shopId.isNotEmpty()) shopId else fallbackUid

    /**
     * Resets both fields, so resolve returns the supplied fallback UID again and the session is no
     * longer marked staff.
     */
    fun clear() {
        shopId  = ""
        isStaff = false
    }
}
