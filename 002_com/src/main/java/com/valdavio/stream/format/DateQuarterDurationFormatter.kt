/*
 * Formats quarter-count durations, for example 2 as "2 quarters".
 */
package com.valdavio.stream.format

object DateQuarterDurationFormatter : DateDurationFormatter("quarter")
