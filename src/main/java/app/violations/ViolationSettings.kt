/*
 * Holds detection flags and the allowed violation classes for each key; DEFAULT has neither.
 */
package app.violations

class ViolationSettings(
    @JvmField val flags: Set<DetectionFlag>,
    allowedViolations: Map<String, Set<Class<out Any>>?>
) {

    /**
     * Copies the given map into its own LinkedHashMap, which keeps the insertion order.
     */
    @JvmField
    val allowedViolations: LinkedHashMap<String, Set<Class<out Any>>?> = LinkedHashMap(allowedViolations)

    companion object {
        @JvmField
        val DEFAULT = ViolationSettings(emptySet<DetectionFlag>(), emptyMap<String, Set<Class<out Any>>?>())
    }
}
