/*
 * Defines an open unchecked exception base that takes a message.
 */
package com.valdavio.stream.presentation

open class PresentationResultSetException(message: String) : RuntimeException(message)
