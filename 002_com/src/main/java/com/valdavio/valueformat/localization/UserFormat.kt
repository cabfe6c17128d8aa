/*
 * Names three number styles, each matched by a sample string.
 */
package com.valdavio.valueformat.localization

enum class UserFormat {
    DEFAULT_USER_FORMAT,
    THOUSANDS_PERIOD_FORMAT,
    THOUSANDS_SPACE_FORMAT;

    companion object {
        private const val defaultUserFormat = "1,234.56"
        private const val thousandsPeriodFormat = "1.234,56"
        private const val thousandsSpaceFormat = "1 234,56"

        /**
         * Matches str exactly against the samples; any other string, even one with extra spaces,
         * falls back to DEFAULT_USER_FORMAT.
         */
        fun fromString(str: String): UserFormat {
            return when (str) {
                thousandsPeriodFormat -> THOUSANDS_PERIOD_FORMAT
                thousandsSpaceFormat -> THOUSANDS_SPACE_FORMAT
                defaultUserFormat -> DEFAULT_USER_FORMAT
                else -> DEFAULT_USER_FORMAT
            }
        }
    }
}
