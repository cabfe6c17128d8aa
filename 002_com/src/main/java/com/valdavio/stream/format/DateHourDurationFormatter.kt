/*
 * Formats hour-count durations, for example 5 as "5 hours".
 */
package com.valdavio.stream.format

object DateHourDurationFormatter : DateDurationFormatter("hour")
