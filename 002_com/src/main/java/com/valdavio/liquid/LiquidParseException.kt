/*
 * Defines the unchecked exception raised when template parsing fails.
 */
package com.valdavio.liquid

class LiquidParseException(message: String, cause: Throwable) : RuntimeException(message, cause)
