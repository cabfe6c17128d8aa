/*
 * Represents a dynamic dimension whose SQL is the inherited lexpSql. In where clauses, a where SQL
 * string produced by a supplier takes precedence, and lexpSql is used when the supplier gives
 * none.
 */
package com.valdavio.aragonite.model

import com.valdavio.aragonite.interfaces.LexpHandler
import com.valdavio.aragonite.interfaces.LocalizableString
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.lookml_common.LookmlFieldType

class DynamicDimension(
    view: String?,
    name: String,
    label: LocalizableString,
    type: LookmlFieldType,
    def: Map<String, @JvmWildcard Any?>,
    expression: String,
    valueFormat: String?,
    private val sqlWhere: () -> LexpHandler.LexpSqlParseResult?
) : DynamicField(view, name, label, type, def, expression, valueFormat) {
    /**
     * This flag is private and never reassigned within this class, so isMeasure always reports
     * false here.
     */
    private var measureFlag: Boolean = false

    override val isMeasure: Boolean
        get() = measureFlag

    /**
     * Reports no required dynamic fields by returning null.
     */
    override fun requiredByDynamicField(): List<String>? {
        return null
    }

    override fun originalSql(
        explore: LookmlExplore,
        errorCollector: LookmlErrorCollector,
        lexpHandler: LexpHandler?,
        forSqlWhere: Boolean
    ): String {
        // For a where clause, prefer the parsed where SQL and fall back to lexpSql
        return if (forSqlWhere) {
            // The supplier is called again on every where-clause request; a null result or null
            // sql falls back to lexpSql.
            val parseResult = sqlWhere()
            parseResult?.sql ?: lexpSql
        } else {
            lexpSql
        }
    }

    override fun sql(
        explore: LookmlExplore,
        errorCollector: LookmlErrorCollector,
        lexpHandler: LexpHandler?
    ): String {
        // Ignores the explore, collector and handler and returns lexpSql unchanged.
        return lexpSql
    }
}
