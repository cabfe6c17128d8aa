/*
 * Wraps a value format name in double quotes for the joined list in error messages.
 */
package com.valdavio.aragonite.yaml_bridge

internal val QuoteFormatName: (String) -> CharSequence = {n -> "\"$n\""}
