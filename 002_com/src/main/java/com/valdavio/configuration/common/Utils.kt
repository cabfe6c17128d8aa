/*
 * Holds shared configuration helpers: resolving and checking one child section prefix, checking a
 * thread-count range, and turning a string into an enum constant after upper-casing it.
 */
package com.valdavio.configuration.common

import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration

object Utils {
  fun validatedChildPrefix(
      configuration: ImmutableHierarchicalConfiguration,
      parentPrefix: String,
      klassPrefix: String,
      isOptional: Boolean = false
  ): String? {
    // An empty parent yields the bare class prefix: parent "" with class "worker" gives "worker",
    // while parent "app" gives "app.worker".
    val prefix = if (parentPrefix.isEmpty()) klassPrefix else "$parentPrefix.$klassPrefix"
    val child = configuration.immutableConfigurationsAt(prefix)

    return when {
      // A missing section returns null only when optional; otherwise error throws
      // IllegalStateException, as it also does when more than one section matches.
      child.size == 0 && isOptional -> null
      child.size == 0 -> error(
          "Invalid configuration defined; missing non-optional '$prefix' key"
      )
      child.size > 1 -> error(
          "Invalid configuration defined; found '${child.size}' section(s) for '$prefix' key"
      )
      child.size == 0 -> null
      else -> prefix
    }
  }

  /**
   * Throws IllegalArgumentException unless 0 <= min <= max; max has no separate upper limit.
   */
  fun validateThreadsCount(scenario: String, min: Int, max: Int) {
    require(min >= 0) {
      "$scenario min threads count of $min must be greater than or equal to zero"
    }
    require(min <= max) {
      "$scenario max threads count of $max should be greater than or equal min " +
          "threads count of $min"
    }
  }

  /**
   * Null or empty input returns null. Other input is upper-cased first, so "info" finds INFO, and
   * a name without a matching constant makes enumValueOf throw IllegalArgumentException.
   */
  inline fun <reified E : Enum<E>> safeValueOf(valueStr: String?): E? {
    if (valueStr.isNullOrEmpty()) return null
    val value = valueStr.uppercase()
    return enumValueOf<E>(value)
  }
}
