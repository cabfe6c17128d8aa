/*
 * Holds a field name list with duplicates removed, keeping first-occurrence order.
 */
package com.valdavio.aragonite.model

class FieldSet(fieldListRaw: List<String>) {
    val fieldList: List<String> = fieldListRaw.distinct()


}
