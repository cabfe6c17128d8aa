/*
 * Signals a row limit that cannot be applied, naming the limit in its message.
 */
package com.valdavio.stream.format.vis

class InvalidRowLimitException(limit: Int): LimitDisplayedRowsException("Cannot limit to $limit rows.")
