/*
 * Base error for row-limit settings; as an IllegalArgumentException, it is unchecked.
 */
package com.valdavio.stream.format.vis

open class LimitDisplayedRowsException(msg: String): IllegalArgumentException(msg)
