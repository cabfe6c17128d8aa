/*
 * Error raised when a result set's metadata lacks the given subtotal column label.
 */
package com.valdavio.stream.resultset.subtotal

class MissingSubtotalColumnException(subtotalColumnLabel: String) :
    SubtotaledResultSetException("Subtotal column '$subtotalColumnLabel' not found in result set")
