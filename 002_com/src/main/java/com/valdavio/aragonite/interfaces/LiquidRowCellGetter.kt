/*
 * Lookup interface for one result row: get(key) reads a field's cell, and get(key, pivotKey) reads
 * that field's cell under the given pivot value.
 */
package com.valdavio.aragonite.interfaces

// A result row as Liquid sees it: the cell of a field, optionally under one pivot value.
interface LiquidRowCellGetter {
    operator fun get(key: String, pivotKey: String? = null): LiquidFieldInfo?
}
