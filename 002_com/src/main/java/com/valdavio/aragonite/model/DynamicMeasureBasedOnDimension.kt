/*
 * Dynamic measure whose SQL is an expression built over a dimension. sql wraps that expression in
 * the dialect's list aggregate for LIST fields and otherwise returns it unchanged. The
 * constructor's labelShort and filters override the base class defaults, and
 * requiredByDynamicFields is exposed through requiredByDynamicField.
 */
package com.valdavio.aragonite.model

import com.valdavio.aragonite.interfaces.LexpHandler
import com.valdavio.aragonite.interfaces.LocalizableString
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.lookml_common.LookmlFieldType

class DynamicMeasureBasedOnDimension(
    view: String?,
    name: String,
    label: LocalizableString,
    override val labelShort: LocalizableString,
    type: LookmlFieldType,
    def: Map<String, @JvmWildcard Any?>,
    expression: String,
    valueFormat: String?,
    filterExpression: String?,
    listFieldName: String?,
    sqlDistinctKey: String?,
    override var filters: Map<String, String>?,
    val requiredByDynamicFields: List<String>?,
) : DynamicField(
    viewName = view,
    name = name,
    label = label,
    type = type,
    originalDef = def,
    lexpSql = expression,
    valueFormat = valueFormat,
    filterExpression = filterExpression,
    listField = listFieldName,
    sqlDistinctKey = sqlDistinctKey
) {
    override fun sql(
        explore: LookmlExplore,
        errorCollector: LookmlErrorCollector,
        lexpHandler: LexpHandler?
    ): String {
        return when (type) {
            // LIST needs dialect support: when supportsListType is true, lexpSql is passed to
            // sqlListAggregate, otherwise the literal string FAIL_LIST_TYPE is returned in place
            // of SQL.
            LookmlFieldType.LIST -> {
                val lstSql =
                    explore.htDialect.supportsListType()
                if (lstSql)
                    explore.htDialect.sqlListAggregate(lexpSql)
                else
                    "FAIL_LIST_TYPE"
            }
            else -> {
                // All other types, COUNT included, return lexpSql as is; the COUNT choice between
                // "1" and "*" happens only in the base class's originalSql.
                lexpSql
            }
        }
    }

    // Know that we are always one.
    override val isMeasure: Boolean = true

    /**
     * Returns the constructor list as given, which may be null.
     */
    override fun requiredByDynamicField(): List<String>? {
        return requiredByDynamicFields
    }
}
