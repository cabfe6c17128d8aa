/*
 * Open IllegalArgumentException subtype carrying only a message, for XLSX streaming errors.
 */
package com.valdavio.stream.streamer

open class XLSXResultSetStreamerException(msg: String) : IllegalArgumentException(msg)
