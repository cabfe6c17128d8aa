/*
 * Reports the date string that failed to parse in its message.
 */
package com.valdavio.stream.streamer

class DateParseException(date: String) :
    XLSXResultSetStreamerException("Failed to parse date: $date")
