/*
 * Raised when the evicting queue's row count passes its maximum; the message shows the maximum,
 * then the count.
 */
package com.valdavio.stream.utils

class SizeLimitExceededException(limit: Int, max: Int) :
    ResultSetRowEvictingQueueException("Size limit of $max exceeded: $limit")
