/*
 * Carries the unparsable location text in its message.
 */
package com.valdavio.stream.format

class LocationFormatterException(
  value: String,
) : Exception("Unable to parse location value: $value")
