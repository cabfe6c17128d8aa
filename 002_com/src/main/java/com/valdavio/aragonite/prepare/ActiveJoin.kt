/*
 * Wraps a LookmlJoin for query preparation, passing its view-like attributes straight through and
 * adding rendered SQL pieces. The table name, sql_on, sql_where and full SQL are each rendered
 * lazily through the liquid renderer with the join name as view context, at most once per
 * instance. Callers then pick the text for a given totals context. requiresSpecialTotalsSql
 * reports whether any rendering differs by context. A join with neither sql_on nor full SQL that
 * is not a cross join counts as field-only and is treated as one-to-one.
 */
package com.valdavio.aragonite.prepare

import com.valdavio.aragonite.Aragonite
import com.valdavio.aragonite.interfaces.JoinIsActive
import com.valdavio.aragonite.interfaces.LiquidHandler
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.QueryParams
import com.valdavio.aragonite.interfaces.ReferencingObject
import com.valdavio.aragonite.model.LookmlField
import com.valdavio.aragonite.model.LookmlJoin
import com.valdavio.lookml_common.LookmlObjectTypes

/**
 * Wrapper around LookmlJoin
 * This includes all attributes needed to prepare a join,
 * It has all attributes a field needs to act as a view
 */
class ActiveJoin(
    val join: LookmlJoin, //the underlying join
    preparedSqlOn: (() -> String)?, //the sql_on after merge field interpolation has been done
    val requiredJoins: List<ActiveJoin>, //the required_joins for that join, also includes the always join: imnplicit requirements are _NOT_ resolved
    override val on: Boolean, //join should be active due to "sql_always"
    unrenderedTableName: String,
    fullSql: (() -> String)? = null,
    private val liquidRenderer: LookmlLiquidRenderer,
    sqlWhere: (() -> String)?
) : JoinIsActive, Aragonite.ViewLike {
    /**
     * Rendered on first access; forContext on the result then picks the text for a totals context.
     */
    private val tableNameRenderResult by lazy {
        liquidRenderer.multiContextualLiquidRender(
            string = unrenderedTableName,
            viewNameContext = join.name, //aka join dimension name
            renderType = LiquidHandler.LiquidRenderType.SQL,
            fileAndLineNum = join.fileAndLineNum
        )
    }

    /**
     * preparedSqlOn is only invoked on first access, deferring its work until needed; null when no
     * sql_on was given.
     */
    private val sqlOnRenderResult by lazy {
        if (preparedSqlOn != null) {
            liquidRenderer.multiContextualLiquidRender(
                string = preparedSqlOn(),
                viewNameContext = join.name, //aka join dimension name
                renderType = LiquidHandler.LiquidRenderType.SQL,
                fileAndLineNum = join.fileAndLineNum
            )
        } else {
            null
        }
    }

    /**
     * Same as the sql_on rendering but for sql_where; run binds the lambda as this, so this()
     * invokes it, and a null sqlWhere leaves the result null.
     */
    private val sqlWhereRenderResult by lazy {
        sqlWhere?.run {
            liquidRenderer.multiContextualLiquidRender(
                string = this(),
                viewNameContext = join.name, //aka join dimension name
                renderType = LiquidHandler.LiquidRenderType.SQL,
                fileAndLineNum = join.fileAndLineNum
            )
        }
    }

    /**
     * Null when no full SQL was passed, which is the default.
     */
    private val fullSqlRenderResult by lazy {
        if (fullSql != null) {
            liquidRenderer.multiContextualLiquidRender(
                string = fullSql(),
                viewNameContext = join.name, //aka join dimension name
                renderType = LiquidHandler.LiquidRenderType.SQL,
                fileAndLineNum = join.fileAndLineNum
            )
        } else {
            null
        }
    }

    init {
        // A join may carry either sql_on or full SQL, not both; assert only checks when JVM
        // assertions are enabled.
        assert(fullSql == null || preparedSqlOn == null) { "cannot pass both preparedSqlOn and fullSql" }
    }

    /**
     * Example: a left join with neither sql_on nor full SQL is field-only, while a cross join
     * without them is not.
     */
    val fieldOnlyJoin: Boolean = fullSql == null && preparedSqlOn == null && join.joinType != LookmlObjectTypes.JoinType.CROSS

    fun sqlTableNameRendered(totalsContext: QueryParams.TotalsContext): String {
        return tableNameRenderResult.forContext(totalsContext)
    }

    fun renderedSqlOn(totalsContext: QueryParams.TotalsContext): String? {
        return sqlOnRenderResult?.forContext(totalsContext)
    }

    fun renderedSqlWhere(totalsContext: QueryParams.TotalsContext): String? {
        return sqlWhereRenderResult?.forContext(totalsContext)
    }

    fun renderedSqlFullSql(totalsContext: QueryParams.TotalsContext): String? {
        return fullSqlRenderResult?.forContext(totalsContext)
    }

    /**
     * Forces the lazy renderings it reaches; || short-circuits, so later ones render only if
     * earlier ones are not contextual, and a null result counts as not contextual.
     */
    fun requiresSpecialTotalsSql(): Boolean {
        return tableNameRenderResult.isContextual
                || sqlOnRenderResult?.isContextual == true
                || fullSqlRenderResult?.isContextual == true
                || sqlWhereRenderResult?.isContextual == true
    }

    /**
     * Builds a new list of the join's field map keys on each access.
     */
    override val fieldNamesInJoin: List<String>
        get() = join.fieldMap.keys.toList()

    /**
     * Field-only joins report ONE_TO_ONE whatever relationship the join declares.
     */
    val relationship: LookmlObjectTypes.JoinRelationship
        get() {
            return if (fieldOnlyJoin) {
                LookmlObjectTypes.JoinRelationship.ONE_TO_ONE
            } else {
                join.relationship
            }
        }

    /**
     * These members read the wrapped join on every access.
     */
    override val basedOnViewName: String get() = join.basedOnViewName
    override val fieldMap: Map<String, LookmlField> get() = join.fieldMap
    override val fieldsIncludeExcludeList: List<String>? get() = join.fieldsIncludeExcludeList
    override val fileAndLineNum: LookmlErrorCollector.FileAndLineNumber? get() = join.fileAndLineNum
    override val name: String get() = join.name
    override val primaryKey: LookmlField? get() = join.primaryKey
    override val requiredAccessGrants: List<String>? get() = join.requiredAccessGrants
    override val sqlTableName: String get() = join.sqlTableName
    override val suggestionsDisabled: Boolean get() = join.suggestionsDisabled
    override fun aggregateReferenceError(): ReferencingObject.AggregteReferenceErrorType? = join.aggregateReferenceError()
}
