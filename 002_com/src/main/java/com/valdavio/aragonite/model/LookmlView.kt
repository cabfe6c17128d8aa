/*
 * Models a view that acts as both a table and a view-like object: fields live in a name-keyed map,
 * measures and dimensions are re-filtered from it on each read, and renamed copies are built for
 * aliases.
 */
package com.valdavio.aragonite.model

import com.valdavio.aragonite.Aragonite
import com.valdavio.aragonite.interfaces.LocalizableString
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.ReferencingObject
import com.valdavio.aragonite.interfaces.Table

open class LookmlView(
    override val name: String,
    override val fieldMap: Map<String, LookmlField>,
    override val sqlTableName: String,
    val isDerivedTable: Boolean,
    override val fileAndLineNum: LookmlErrorCollector.FileAndLineNumber,
    val declaredLabel: LocalizableString? = null,
    val sets: Map<String, List<String>>? = null,
    val definitionErrors: LookmlErrorCollector.UpstreamLookmlErrors = LookmlErrorCollectorImpl.UpstreamErrorsImpl(emptyList(), emptyList()),
    override val suggestionsDisabled: Boolean = false,
    override val requiredAccessGrants: List<String>? = null
) : Aragonite.ViewLike, Table {
    override var fieldsIncludeExcludeList: List<String>? = null

    /**
     * Computed once on first read; the first primary-key field in map order wins, and it is null
     * when none is flagged.
     */
    override val primaryKey: LookmlField? by lazy { fieldMap.values.firstOrNull() { it.primaryKey } }

    override fun aggregateReferenceError(): ReferencingObject.AggregteReferenceErrorType? = null

    override val basedOnViewName: String
        get() = name

    // A view that is no derived table renders as its table name.
    override fun sqlTableName(): String = sqlTableName

    // The view's fields by kind.
    val measures: List<LookmlField> get() = fieldMap.values.filter { it.isMeasure }
    /**
     * Excludes measures and filter-only fields, and is rebuilt on every access rather than cached.
     */
    val dimensions: List<LookmlField> get() = fieldMap.values.filter { !it.isMeasure && !it.isFilterOnly() }

    fun fieldMapForAlias(viewAlias: String, overrideViewLabel: LocalizableString?): Map<String, LookmlField> {
        // With the same name and no label override, the original map is returned; otherwise each
        // field goes through renameView and is re-keyed by its new name, so a duplicate name keeps
        // the later field.
        return if (viewAlias == name && overrideViewLabel == null)
            fieldMap
        else
            fieldMap.values.map {
                it.renameView(viewAlias, overrideViewLabel)
            }.map { it.name to it }.toMap()
    }
}
