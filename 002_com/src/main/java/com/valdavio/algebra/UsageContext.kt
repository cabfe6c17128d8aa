/*
 * Lists three usage contexts: FILTER, REFERENCE and SELECT.
 */
package com.valdavio.algebra

enum class UsageContext {
    FILTER,
    REFERENCE,
    SELECT,
}
