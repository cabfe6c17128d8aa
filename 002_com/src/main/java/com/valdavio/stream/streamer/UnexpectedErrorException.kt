/*
 * Exception reporting unexpected streaming failures, reusing the XLSX streamer exception type.
 */
package com.valdavio.stream.streamer

public class UnexpectedErrorException(error: String) :
    XLSXResultSetStreamerException("Unexpected error encountered while streaming: $error")
