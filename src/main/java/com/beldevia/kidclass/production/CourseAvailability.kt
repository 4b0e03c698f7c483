/*
 * These are the states a course can take, and the enum itself attaches no behaviour to them.
 */
package com.beldevia.kidclass.production

enum class CourseAvailability {
    Playable,
    Preview,
    Locked,
    ComingSoon,
    Unavailable,
}
