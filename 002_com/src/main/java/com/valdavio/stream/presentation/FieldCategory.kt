/*
 * Kind of field a column holds: dimension, measure or index.
 */
package com.valdavio.stream.presentation

enum class FieldCategory { DIMENSION, MEASURE, INDEX }
