package com.valdavio.stream.format.liquid

import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Metadata describing how to generate a drill link based on the data in a row.
 *
 * @param pathPrefix the prefix of the generated link
 * @param modelName the name of the LookML model to query
 * @param detail the path segment following the model name
 * @param drillFields the list of fields to drill by.
 */
class LinkMetadata(
    private val pathPrefix: String,
    private val modelName: String,
    private val detail: String,
    private val timezone: String?,
    private val drillLimit: Int,
    drillFields: List<DrillFieldMetadata>,
    private val serializedDynamicFields: String? = null,
    private val filterExpressions: List<String> = emptyList(),

) {
    // Put the on fields first so their filters are added before any form values
    private val drillFields = drillFields.sortedBy { !it.on }

    /**
     * Generate the drill link for the given row.
     */
    fun generateLink(row: LiquidRow, pivotColumnKey: String?, isTotal: Boolean): String {
        val drillFilters = StringBuilder()
        val alreadySeenFilters = mutableSetOf<String>()
        val needsFilterExpressionFilters = mutableMapOf<String, List<String>>()
        for (fieldMetadata in drillFields) {
            // The row value is used only for an on field that the row holds or that is a pivot.
            // Totals keep only pivot fields, and the row-total column drops pivot fields.
            val include = fieldMetadata.on &&
                !(isTotal && !fieldMetadata.pivot) &&
                (row.contains(fieldMetadata.name) || fieldMetadata.pivot) &&
                !(fieldMetadata.pivot && pivotColumnKey == ROW_TOTAL_KEY)
            if (include) {
                // The value is null when neither key matches, and filterStringForValue then
                // receives null.
                val fieldInfo = row.get(fieldMetadata.name, pivotColumnKey)
                val value = fieldInfo?.getValue()
                // Recording the name makes any later form value for this field an expression
                // instead of a second filter.
                alreadySeenFilters.add(fieldMetadata.name)

                val filterVal = fieldMetadata.lookmlFieldType.filterStringForValue(value?.toString())
                val encoded = URLEncoder.encode(filterVal, "UTF-8")
                drillFilters.append("&f[${fieldMetadata.name}]=$encoded")
            } else {
                val value = fieldMetadata.formValue
                val usesFormValue = value.isNotEmpty() || !fieldMetadata.on

                // On fields without a form value are skipped. The first form value of a field becomes
                // a direct filter; further ones for the same field become filter expressions.
                if (usesFormValue) {
                    if (alreadySeenFilters.add(fieldMetadata.name)) {
                        // The formValue is appended as is here and URL-decoded when it becomes an
                        // expression, so it is treated as already encoded.
                        drillFilters.append("&f[${fieldMetadata.name}]=${fieldMetadata.formValue}")
                    } else {
                        needsFilterExpressionFilters[fieldMetadata.name] =
                            (needsFilterExpressionFilters[fieldMetadata.name] ?: emptyList()) + fieldMetadata.formValue
                    }
                }
            }
        }

        // The filter_expression parameter is added only when there is at least one expression.
        if (needsFilterExpressionFilters.isNotEmpty() || filterExpressions.isNotEmpty()) {
            val addedFilterExpressions =
                needsFilterExpressionFilters.flatMap { (fieldName, filterExpressions) ->
                    filterExpressions.map {
                        "matches_filter(\${$fieldName},`${URLDecoder.decode(it, "UTF-8")}`)"
                    }
                }
            // A lone given expression stays bare. Otherwise each given one is parenthesised before
            // joining, so ["a","b"] gives "(a) AND (b)".
            val filterExpressions = if (addedFilterExpressions.isEmpty() && filterExpressions.size <= 1) {
                addedFilterExpressions + filterExpressions
            } else {
                addedFilterExpressions + filterExpressions.map { "($it)" }
            }
            val finalFilterExpression = filterExpressions.joinToString(
                separator = " AND ",
            )
            drillFilters.append("&filter_expression=${URLEncoder.encode(finalFilterExpression, "UTF-8")}")
        }

        val timezoneClause = if (timezone != null) "&query_timezone=${URLEncoder.encode(timezone, "UTF-8")}" else ""
        if (serializedDynamicFields != null) {
            drillFilters.append("&dynamic_fields=${URLEncoder.encode(serializedDynamicFields, "UTF-8")}")
        }
        // The timezone follows all filters and dynamic fields, and the limit is always last.
        val linkText = "$pathPrefix/$modelName/$detail$drillFilters" +
            "$timezoneClause&limit=$drillLimit"
        return linkText
    }

    companion object {
        /**
         * Pivot column key of the row total; pivot fields are not filtered on for this key.
         */
        const val ROW_TOTAL_KEY = "\$\$\$_row_total_\$\$\$"
    }
}
