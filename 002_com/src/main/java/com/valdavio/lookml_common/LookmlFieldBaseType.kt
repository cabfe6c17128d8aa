/*
 * Sorts field types into four classes, each carrying the reference types and user attribute filter
 * types it accepts.
 */
package com.valdavio.lookml_common

import com.valdavio.lookml_common.LookmlObjectTypes.ReferenceType

/**
 * The broad class of a [LookmlFieldType]: which `${field::type}` references it allows and which
 * user attribute types may feed its filters.
 */
enum class LookmlFieldBaseType(
    val validReferenceTypes: List<ReferenceType>,
    val userAttributeFilterTypes: Collection<String>,
) {
    /**
     * A number may also be referenced as a string.
     */
    NUMBER(
        listOf(ReferenceType.NUMBER, ReferenceType.STRING),
        listOf("number", "advanced_filter_number"),
    ),
    STRING(
        listOf(ReferenceType.STRING),
        listOf("string", "advanced_filter_string"),
    ),
    DATETIME(
        listOf(ReferenceType.DATE, ReferenceType.DATETIME, ReferenceType.STRING),
        listOf("datetime", "advanced_filter_datetime"),
    ),
    /**
     * Empty lists: such a field accepts no typed reference and no user attribute filter.
     */
    OTHER(listOf(), listOf()),
}
