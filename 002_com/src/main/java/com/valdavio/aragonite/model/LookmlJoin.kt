/*
 * Joined-view model object that wraps a LookmlView and answers the ViewLike contract partly from
 * the join's own declarations and partly from the view. A table name declared on the join wins
 * over the view's, the access grants of both are combined, and the fields are the view's
 * re-aliased to the join name. The field map is built lazily once and then reused, among others by
 * primaryKey.
 */
package com.valdavio.aragonite.model

import com.valdavio.aragonite.Aragonite
import com.valdavio.aragonite.interfaces.LocalizableString
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.ReferencingObject
import com.valdavio.lookml_common.LookmlObjectTypes

/**
 * A view joined into an explore under the join's name: its fields are the view's, re-aliased to
 * that name, plus the SQL that joins it.
 */
class LookmlJoin(
    override val name: String,
    val sqlOn: String?,
    val foreignKey: String?,
    val view: LookmlView,
    val joinType: LookmlObjectTypes.JoinType,
    val relationship: LookmlObjectTypes.JoinRelationship,
    override val fileAndLineNum: LookmlErrorCollector.FileAndLineNumber,
    private val fields: List<String>?,
    private val declaredSqlTableName: String?,
    private val declaredRequiredAccessGrants: List<String>,
    val requiredJoins: List<String>,
    val sql: String?,
    val viewLabel: LocalizableString?,
    val sqlWhere: String?,
    val exploreName: String,
) : Aragonite.ViewLike {
    /**
     * Built on first access and then shared by primaryKey and every other reader of fieldMap.
     */
    override val fieldMap: Map<String, LookmlField> by lazy { view.fieldMapForAlias(name, viewLabel) }

    /**
     * The wrapped view's name rather than the join alias, so two joins of one view report the same
     * value.
     */
    override val basedOnViewName: String get() = view.name

    /**
     * A table name declared on the join overrides the view's, and null falls back to the view's
     * name.
     */
    override val sqlTableName: String get() = declaredSqlTableName ?: view.sqlTableName

    // A table name declared on the join renders in the join's context, else in the view's.
    val tableNameFrom: ReferencingObject get() = if (declaredSqlTableName != null) this else view

    override val fieldsIncludeExcludeList: List<String>? get() = fields

    /**
     * The first field flagged as a primary key, in map order, or null when there is none.
     */
    override val primaryKey: LookmlField? get() = fieldMap.values.firstOrNull { it.primaryKey }

    // The join's own grants and the joined view's both guard its fields.
    override val requiredAccessGrants: List<String>?
        get() = (declaredRequiredAccessGrants + view.requiredAccessGrants.orEmpty()).distinct()

    override val suggestionsDisabled: Boolean get() = view.suggestionsDisabled

    /**
     * A join never reports an aggregate-reference error.
     */
    override fun aggregateReferenceError(): ReferencingObject.AggregteReferenceErrorType? = null

    // A bare join names a view without saying how to join it.
    fun declarationIsValidRealJoin(): Boolean =
        sqlOn != null || foreignKey != null || sql != null ||
            joinType == LookmlObjectTypes.JoinType.CROSS || joinType == LookmlObjectTypes.JoinType.CROSS_EACH
}
