/*
 * Carries the expected and actual counts of conditional formatting values.
 */
package com.valdavio.stream.streamer

class ConditionalFormattingValuesException(expected: Int, actual: Int) :
    XLSXResultSetStreamerException("Expected $expected values, got $actual values.")
