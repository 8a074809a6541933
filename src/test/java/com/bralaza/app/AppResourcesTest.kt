package com.bralaza.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AppResourcesTest {

    /** Each handle of these types that has a resource keeps the number the packaged table gives it. */
    @Test
    fun handlesEqualTheResourceIds() {
        var checked = 0
        for (type in listOf("color", "id", "layout", "string")) {
            val handles = Class.forName("com.bralaza.app.AppResources$$type")
            val ids = Class.forName("com.bralaza.app.R$$type")
            for (field in handles.declaredFields) {
                // Handles with no same-named field in R are skipped, not failed.
                val resource = runCatching { ids.getField(field.name) }.getOrNull() ?: continue
                field.isAccessible = true
                assertEquals("$type/${field.name}", resource.getInt(null), field.getInt(null))
                checked++
            }
        }
        // Guards against the loops passing while checking nothing.
        assertTrue(checked > 1000)
    }
}
