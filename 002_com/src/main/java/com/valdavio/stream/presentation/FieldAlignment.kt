/*
 * Horizontal alignment for a field, either left or right.
 */
package com.valdavio.stream.presentation

enum class FieldAlignment { LEFT, RIGHT }
