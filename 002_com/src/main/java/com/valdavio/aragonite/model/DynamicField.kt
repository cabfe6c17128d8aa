/*
 * Base class for fields built at runtime from a definition map and an already prepared SQL
 * expression (lexpSql), filling out the Field contract with fixed defaults. Subclasses supply only
 * sql(); filteredSql and generateExpression both forward to it, so whatever a subclass returns
 * there is also the filtered SQL and the generated expression. originalSql differs: it returns
 * lexpSql directly, except for COUNT fields. The many var properties start as null or false and
 * can be assigned by callers after construction.
 */
package com.valdavio.aragonite.model

import com.valdavio.aragonite.interfaces.Field
import com.valdavio.aragonite.interfaces.LexpHandler
import com.valdavio.aragonite.interfaces.LocalizableString
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.lookml_common.LookmlFieldType
import com.valdavio.lookml_common.LookmlObjectTypes

abstract class DynamicField(
    override val viewName: String?,
    override val name: String,
    override val label: LocalizableString,
    override val type: LookmlFieldType,
    val originalDef: Map<String, @JvmWildcard Any?>,
    val lexpSql: String,
    override val valueFormat: String?,
    override val filterExpression: String? = null,
    override val listField: String? = null,
    override val sqlDistinctKey: String? = null,
) : Field {
    // Assertion: we are all dynamic
    override val dynamic: Boolean = true

    override var labelFromParameter: String? = null

    /**
     * No view prefix is added: the local name is the plain name, and the viewName constructor
     * argument is used only for the viewName property.
     */
    override val localName = name

    override var html: String? = null

    override var datatype: LookmlObjectTypes.DataType? = null

    // Always true.
    override val convertTz = true

    override var filters: Map<String, String>? = null

    /**
     * Precision is fixed at 6 for every dynamic field and cannot be changed per instance.
     */
    override val precision = 6L

    override var orderByField: String? = null

    override var primaryKey = false

    override var qualifiedDimGroupName: String? = null

    override var allowedValues: List<Field.AllowedValue>? = null

    override var aliases: List<String>? = null

    override var requiredAccessGrants: List<String>? = null

    override val canFilter = true

    override var requiredFields: List<String>? = null

    override var isFilter: Boolean = false

    override var isParameter: Boolean = false

    override var tags: List<String>? = null

    override var binLevelField: String? = null

    override var caseSensitive: Boolean? = null

    /**
     * Returns the full label, so short and long labels match unless a subclass overrides this, as
     * DynamicMeasureBasedOnDimension does.
     */
    override val labelShort: LocalizableString
        get() = label

    /**
     * Computed once on first read and then cached; deferring it keeps this from being handed to
     * LookmlField while the constructor is still running.
     */
    override val formatUsingCommas: Boolean by lazy {
        LookmlField.defaultFormattingHasCommas(this)
    }

    override fun originalSql(
        explore: LookmlExplore,
        errorCollector: LookmlErrorCollector,
        lexpHandler: LexpHandler?,
        forSqlWhere: Boolean
    ): String {
        // COUNT fields count "1" when a filter expression applies, otherwise "*".
        return if (type == LookmlFieldType.COUNT) {
            // Example: a COUNT with filterExpression null yields "*", and with any non-null
            // filterExpression it yields "1".
            if (filterExpression != null) {
                "1"
            } else {
                "*"
            }
        } else {
            // Every non-COUNT type returns lexpSql unchanged, whatever explore, handler or
            // forSqlWhere value is passed.
            lexpSql
        }
    }

    abstract override fun sql(
        explore: LookmlExplore,
        errorCollector: LookmlErrorCollector,
        lexpHandler: LexpHandler?
    ): String

    /**
     * Adds nothing of its own: the result is exactly what the subclass's sql returns for the same
     * arguments.
     */
    override fun filteredSql(
        explore: LookmlExplore,
        errorCollector: LookmlErrorCollector,
        lexpHandler: LexpHandler?
    ): String {
        return sql(
            explore = explore,
            errorCollector = errorCollector,
            lexpHandler = lexpHandler,
        )
    }

    /**
     * Same forwarding as filteredSql, so the generated expression always equals sql's output.
     */
    override fun generateExpression(
        explore: LookmlExplore,
        errorCollector: LookmlErrorCollector,
        lexpHandler: LexpHandler?
    ): String {
        return sql(
            explore = explore, errorCollector = errorCollector, lexpHandler = lexpHandler
        )
    }
}
