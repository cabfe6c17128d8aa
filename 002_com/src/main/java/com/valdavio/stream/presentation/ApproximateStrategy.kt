/*
 * Sealed base for approximation strategies; subclasses stay in this package and module.
 */
package com.valdavio.stream.presentation

sealed class ApproximateStrategy
