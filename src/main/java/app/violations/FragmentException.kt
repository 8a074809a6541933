/*
 * Base for runtime exceptions that carry the fragment they concern.
 */
package app.violations

import androidx.fragment.app.Fragment

abstract class FragmentException(
    @JvmField val fragment: Fragment,
    message: String?
) : RuntimeException(message)
