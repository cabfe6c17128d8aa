/*
 * SHOW keeps rows inside the limit and HIDE keeps the rest; totals always stay.
 */
package com.valdavio.stream.format.vis

enum class LimitDisplayedRowsVisibility {
    SHOW,
    HIDE,
}
