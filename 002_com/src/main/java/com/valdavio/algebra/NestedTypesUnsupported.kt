/*
 * Thrown while building a row type when a resolved column is nested.
 */
package com.valdavio.algebra

class NestedTypesUnsupported : Exception()
