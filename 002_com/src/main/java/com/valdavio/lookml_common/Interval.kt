/*
 * Lists the duration intervals; fromTimeFrame maps a base timeframe to one of them by name.
 */
package com.valdavio.lookml_common

/**
 * The intervals of a dimension_group of type duration. Each one names the LookmlFieldType
 * DURATION_<name> (LookmlFieldType.fromInterval).
 */
enum class Interval {
    SECOND,
    MINUTE,
    HOUR,
    DAY,
    WEEK,
    MONTH,
    QUARTER,
    YEAR;

    companion object {
        /**
         * The interval of one period of a base timeframe, as LookmlFieldType.compatibleBaseDateType
         * gives them.
         */
        fun fromTimeFrame(timeFrame: TimeFrame): Interval = when (timeFrame) {
            // DATE is the one name that differs. Any other TimeFrame must share its name with an
            // Interval, or valueOf throws IllegalArgumentException.
            TimeFrame.DATE -> DAY
            else -> valueOf(timeFrame.name)
        }
    }
}
