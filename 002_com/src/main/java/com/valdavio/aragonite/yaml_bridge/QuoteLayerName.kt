/*
 * Wraps a map layer name in double quotes for the joined list in error messages.
 */
package com.valdavio.aragonite.yaml_bridge

internal val QuoteLayerName: (String) -> CharSequence = {n -> "\"$n\""}
