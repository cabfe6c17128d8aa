/*
 * Escapes a string so a regex replacement uses it literally.
 */
package com.valdavio.aragonite.yaml_bridge

import kotlin.text.Regex

private object UrlWhitelistEscaper : (String)->CharSequence {
  override fun invoke(it: String): CharSequence {
    return Regex.escapeReplacement(it)
  }
}
