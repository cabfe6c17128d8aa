/*
 * Turns LookML SQL snippets into SQL for a query by splitting each snippet into literal text and
 * `${}` field references, then resolving those references into activated fields and joins.
 * References are resolved in one of two ways. The `partiallyActivateField` path records
 * `ActiveFieldPromise`s, which `activateFieldsInQuery` later turns into `ActiveField`s. The
 * `activateField` path builds an `ActiveField` straight away. Fields, joins, loaded tables and
 * liquid-wrapped derived tables are each memoized by name in maps on this instance, so repeat
 * requests return the first result. `setOuterJoins` must run before any call that builds an
 * `ActiveField`. Derived tables queued while joins are turned on are loaded only when
 * `requireDerivedTables` is called.
 */
package com.valdavio.aragonite.prepare

import com.valdavio.aragonite.interfaces.DerivedTable
import com.valdavio.aragonite.interfaces.Field
import com.valdavio.aragonite.interfaces.FieldFromView
import com.valdavio.aragonite.interfaces.JoinIsActive
import com.valdavio.aragonite.interfaces.LexpHandler
import com.valdavio.aragonite.interfaces.LiquidHandler
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.QueryInternalParameters
import com.valdavio.aragonite.interfaces.QueryParams
import com.valdavio.aragonite.interfaces.ReferencingObject
import com.valdavio.aragonite.interfaces.Table
import com.valdavio.aragonite.interfaces.TableWithErrors
import com.valdavio.aragonite.model.LookmlErrorTemplate
import com.valdavio.aragonite.model.LookmlExplore
import com.valdavio.aragonite.model.LookmlField
import com.valdavio.aragonite.model.LookmlJoin
import com.valdavio.liquid.LiquidParseException
import com.valdavio.lookml_common.LookmlFieldType
import com.valdavio.lookml_common.LookmlObjectTypes
import com.valdavio.lookml_common.LookmlUtils

/**
 * `lexpHandler` is passed into every field `sql`/`originalSql`/`filteredSql` call, and
 * `accessFilterConditionMap` is used only to build the liquid renderer below.
 */
class Preprocessor(
    internal val explore: LookmlExplore,
    private val queryParams: QueryParams,
    private val internalParams: QueryInternalParameters,
    internal val errorCollector: LookmlErrorCollector,
    private val lexpHandler: LexpHandler? = null,
    accessFilterConditionMap: Map<String, List<String?>> = emptyMap()
) {

    /**
     * This is a simple, low-dependency System for parsing the sqlTokens of Lookml.
     * It manages promises to render individual fields that are intended to be used as part of a query.
     * This system must be bootstrapped from the query.
     */

    // Names of the outer joins, set once through [setOuterJoins].
    private var outerJoinNames: Set<String>? = null

    /**
     * This stores activated fields.
     * These are fields that we need to gather SQL for.
     * @see [ActiveField]
     * @see [activateField]
     */
    val activeFields = mutableMapOf<String, ActiveField>()

    /**
     * Promises keyed by field name, written by `partiallyActivateField` and read back as its memo;
     * `activateFieldsInQuery` turns a snapshot of them into `ActiveField`s.
     */
    private val preActivatedFields = mutableMapOf<String, ActiveFieldPromise>()

    /**
     * Stores activated joins if they have been activated before
     * @see [ActiveJoin]
     */
    val activeJoins = mutableMapOf<String, ActiveJoin>()

    /**
     * View names of derived-table joins activated with `turnJoinsOn`, drained by
     * `requireDerivedTables`; it is a list, so a view shared by two joins appears twice, and the
     * second pass reuses `loadedTables` and `memoizedDts`.
     */
    private val derivedTablesToRequire = mutableListOf<String>()
    /**
     * Stores required Derived Tables by Explore Generation
     * @see [memoizedRenderedDt]
     */
    val requiredDerivedTables = mutableMapOf<String, DerivedTableWithLiquid>()
    /**
     * Per-view table cache; the same map is also handed to `explore.model.provideTable`.
     */
    private val loadedTables = mutableMapOf<String, Table>()

    /**
     * Returns null until `activateField` or `activateFieldsInQuery` has stored the field under
     * exactly this name.
     */
    fun getFieldIfActive(fieldName: String): ActiveField? {
        return activeFields[fieldName]
    }

    /**
     * Returns null for the base view and for joins not yet activated, since `activateJoin` never
     * stores the base view.
     */
    fun getJoinIfActive(joinName: String): JoinIsActive? {
        return activeJoins[joinName]
    }

    /**
     * The renderer is given this preprocessor itself along with the query and error context, so
     * every liquid render in this class goes through the one instance.
     */
    val liquidRenderer = LookmlLiquidRenderer(
        explore, queryParams, internalParams, errorCollector, this, accessFilterConditionMap
    )

    /**
     * Wraps a `DerivedTable` so that every member not overridden here delegates to `dt`, while the
     * with-clause and table name are preprocessed and liquid-rendered once and cached on the
     * wrapper. `requiresContextualRender` comes from a trial render in `memoizedRenderedDt`.
     */
    inner class DerivedTableWithLiquid(
        internal val dt: DerivedTable,
        val requiresContextualRender: Boolean
    ) : DerivedTable by dt {
        // Lets holders of a wrapper reach the preprocessor that created it.
        internal val preprocessor: Preprocessor get() = this@Preprocessor

        // Each dependency goes through `memoizedRenderedDt`, so a given derived-table name always
        // maps to the same wrapper and shares its cached renders.
        override fun dependsOnDerivedTables(): List<DerivedTableWithLiquid> {
            return dt.dependsOnDerivedTables().map { memoizedRenderedDt(it) }
        }

        // Only the table-name cache is cleared; the lazily rendered with-clause keeps its first
        // result.
        override fun markAsBuildDependency() {
            // Reset the sql table result since will need to render again(for a build)
            renderedTableName = null
            // Delegates the rest of the marking to the wrapped table.
            return dt.markAsBuildDependency()
        }

        // Rendered on first use by `sqlForWithClause`; it stays null when the derived table has no
        // with-clause SQL.
        private val renderedWith: LookmlLiquidRenderer.MultiContextLiquidRenderResult? by lazy {
            dt.sqlForWithClause()?.let {
                preprocessAndRender(
                    it,
                    dt.name,
                    dt.fileAndLineNum,
                    liquidRenderType = LiquidHandler.LiquidRenderType.DERIVED_TABLE
                )
            }
        }

        // Yields null when there is no with-clause; otherwise it picks the rendering for the given
        // totals context from the one cached multi-context result.
        fun sqlForWithClause(totalsContext: QueryParams.TotalsContext) = renderedWith?.forContext(
            totalsContext
        )

        // Null means either not rendered yet or reset by `markAsBuildDependency`.
        private var renderedTableName: LookmlLiquidRenderer.MultiContextLiquidRenderResult? = null
        // Preprocesses and renders `dt.sqlTableName()` at most once between resets, then selects
        // the totals-context variant.
        fun sqlTableName(totalsContext: QueryParams.TotalsContext): String {
            val sqlTName = renderedTableName ?: run {
                // we need to render the base sqlTableName
                val res = preprocessAndRender(
                    dt.sqlTableName(),
                    dt.name,
                    dt.fileAndLineNum,
                    liquidRenderType = LiquidHandler.LiquidRenderType.DERIVED_TABLE
                )
                // Cached before returning, so later calls for other totals contexts skip the
                // render.
                renderedTableName = res
                res
            }
            // One render result covers all totals contexts, and `forContext` picks one, e.g.
            // `MAIN`.
            return sqlTName.forContext(totalsContext)
        }
    }

    // A map of Derived Tables by name that store the DTwithLiquid rendered from that Derived Table.
    private val memoizedDts = LinkedHashMap<String, DerivedTableWithLiquid>()
    /**
     * Builds or returns the wrapper for a derived table keyed by `dt.name`, so the first table
     * seen under a name wins for every later caller. On the first call it parses `dt.rawSql()` as
     * a liquid template and renders it once into a fresh derived-table context. The only purpose
     * of that render is to learn `sawContextDependentLiquid`; its output is discarded.
     */
    private fun memoizedRenderedDt(dt: DerivedTable): DerivedTableWithLiquid {
        val key = dt.name
        return memoizedDts[key] ?: run {
            // A template that fails to parse becomes null; the table is still wrapped, and its
            // flag then comes from a context that was never rendered.
            val tmpTemplate = try {
                liquidRenderer.createLiquidTemplate(
                    dt.rawSql(),
                    dt.name,
                    null,
                    dt.fileAndLineNum
                )
            } catch (_: LiquidParseException) {
                null
            }
            // A context is created even when parsing failed, because its flag is read
            // unconditionally below.
            val liquidCtx = liquidRenderer.createLiquidContext(
                dt.name,
                LiquidHandler.LiquidRenderType.DERIVED_TABLE,
                dt.fileAndLineNum
            )
            // render once so the context records whether the DT has context dependent liquid
            if (tmpTemplate != null) {
                liquidRenderer.renderLiquid(dt.rawSql(), tmpTemplate, liquidCtx)
            }
            // Stored before returning, so the trial render runs only once per name.
            DerivedTableWithLiquid(dt, liquidCtx.sawContextDependentLiquid).also {
                memoizedDts[key] = it
            }
        }
    }

    /**
     * Returns a derived table after marking it required, returns a plain table unchanged, and
     * returns null when the model has no table for the name. For a `TableWithErrors` it first
     * merges that table's definition errors and then returns null. A table that is both a
     * `DerivedTable` and a `TableWithErrors` takes the derived-table branch.
     */
    fun loadAndRequireTable(viewName: String): Table? {
        val table = loadTable(viewName)
        if (table is DerivedTable) {
            requireTable(viewName, table)
        } else if (table is TableWithErrors) {
            // propagate the table's definition errors
            errorCollector.mergeUpstreamErrors(table.definitionErrors())
            return null
        }
        return table
    }

    /**
     * `markRequired()` returns the table that gets wrapped and stored, and it is stored under
     * `viewName`, which need not equal the derived table's own name. Children are marked only when
     * the wrapper says so, and marking them clears their cached table names so they render again.
     */
    internal fun requireTable(viewName: String, table: DerivedTable) {
        val dt = table.markRequired()

        val dtWithLiquid = memoizedRenderedDt(dt)
        requiredDerivedTables[viewName] = dtWithLiquid
        // if required, mark all of the DT's children as a build dependency
        if (dtWithLiquid.shouldMarkChildrenAsBuildDependencies()) {
            dtWithLiquid.dependsOnDerivedTables().forEach {
                it.markAsBuildDependency()
            }
        }
    }

    /**
     * Asks the model only on a cache miss; a null from the model is not cached, so a missing table
     * is requested again on every call.
     */
    internal fun loadTable(viewName: String): Table? {
        // use memoized table if it exists
        val alreadyRequired = loadedTables[viewName]
        if (alreadyRequired != null) return alreadyRequired

        val table = explore.model.provideTable(
            viewName,
            explore,
            liquidRenderer,
            queryParams,
            internalParams,
            loadedTables
        )
        if (table != null) {
            loadedTables[viewName] = table
            return table
        } else {
            return null
        }
    }

    // Pieces of SQL whose rendering can be deferred until the referenced fields are activated.
    sealed class SqlToBeRenderedPromise {
        /**
         * Literal SQL text copied as is.
         */
        data class Text(val str: String) : SqlToBeRenderedPromise()
        /**
         * Deferred SQL whose lambda runs on the first read of `sql` and is cached afterwards, so
         * any activation it triggers happens at that moment.
         */
        class PreprocessedSqlToBeRenderedPromise(private val promise: () -> String) : SqlToBeRenderedPromise() {
            val sql by lazy { promise() }
        }
        /**
         * A field reference; `refType` is passed on to `ActiveField.referenceSql` when the text is
         * finally built.
         */
        data class ChildFieldPromise(
            val activeFieldPromise: ActiveFieldPromise,
            val refType: LookmlObjectTypes.ReferenceType?
        ) :
            SqlToBeRenderedPromise()
    }

    /**
     * Builds SQL from components, fully activating each referenced field with `activateField`
     * rather than reusing its partial promise. Each referenced field's `referenceSql` is wrapped
     * by `LookmlUtils.addParens`. For example, `[Text("SUM("), Child(a.x), Text(")")]` yields
     * `"SUM(" + addParens(a.x reference SQL) + ")"`.
     */
    private fun joinSqlComponentPromises(
        components: List<SqlToBeRenderedPromise>,
        referencedBy: ReferencingObject?,
        stack: Set<String> = setOf()
    ) = components.joinToString("") { promise ->
        when (promise) {
            is SqlToBeRenderedPromise.ChildFieldPromise -> {
                // A field whose activation fails, for example on a circular or unknown reference,
                // contributes an empty string while the rest of the SQL is still joined; the error
                // has already been recorded by `fieldActivationHelper`.
                val activeField = activateField(promise.activeFieldPromise.fieldName, stack)
                    ?: return@joinToString ""
                val childSql = activeField.referenceSql(
                    promise.refType,
                    referencedBy?.fileAndLineNum,
                    referencedBy
                )
                LookmlUtils.addParens(childSql)
            }
            is SqlToBeRenderedPromise.Text -> promise.str
            is SqlToBeRenderedPromise.PreprocessedSqlToBeRenderedPromise -> promise.sql
        }
    }

    /**
     * Referenced field names in order of appearance, with duplicates kept.
     */
    private fun extractFieldDependencies(components: List<SqlToBeRenderedPromise>): List<String> =
        components.mapNotNull { (it as? SqlToBeRenderedPromise.ChildFieldPromise)?.activeFieldPromise?.fieldName }

    /**
     * Converts every recorded promise into an `ActiveField`, replacing any entry of the same name
     * already in `activeFields`. It must run after `setOuterJoins`, because `makeActiveField`
     * throws otherwise. A dynamic field from the query takes precedence over an explore field of
     * the same name.
     */
    fun activateFieldsInQuery() {
        // Iterates a snapshot, so promises added while activating referenced fields do not disturb
        // the loop and are not converted in this pass.
        val copiedFields = preActivatedFields.toMap()
        for ((fieldName, preActivated) in copiedFields) {
            val lookmlField = queryParams.getDynamicField(fieldName)
                ?: explore.lookupField(fieldName, true)

            val sqlComponents = preActivated.sqlComponents
            // Only fields that belong to a view act as the referencer; dynamic fields pass null.
            val referencedBy = lookmlField as? FieldFromView

            // Child references are fully activated here, which may place their own `ActiveField`s
            // in `activeFields` before this one.
            val preparedSql = joinSqlComponentPromises(sqlComponents, referencedBy)

            val dependsOnFieldNames = extractFieldDependencies(preActivated.sqlComponents)
            val fromPreactivated = makeActiveField(
                lookmlField, preparedSql, dependsOnFieldNames, preActivated.originalSql, preActivated.sqlDistinctKey,
                requiredByFieldName = preActivated.requiredByFieldName
            )
            activeFields.put(fieldName, fromPreactivated)
        }
    }

    fun requireDerivedTables() {
        // Call after the joins that queue names have been activated; names added later are not
        // loaded by this call.
        derivedTablesToRequire.forEach { tName -> loadAndRequireTable(tName) }
    }

    // join types the dialect supports
    private val validJoinTypes: Set<LookmlObjectTypes.JoinType> by lazy {
        // Each dialect join type is matched by upper-cased name; `valueOf` throws
        // `IllegalArgumentException` for a name with no enum constant.
        explore.htDialect.validJoinTypes().mapNotNull {
            LookmlObjectTypes.JoinType.valueOf(it.toString().uppercase())
        }.toSet()
    }

    /**
     * Activates a join and, recursively, the joins its SQL needs, and memoizes the result by name.
     * The first activation fixes whether the join is on; an off join also skips rendering its
     * table name and queuing its derived table. It validates the join type and access grants,
     * processes `sqlWhere` and any explicit required joins, then builds the ON clause by
     * precedence. The join is stored only at the end, so a re-entrant request for it meanwhile
     * hits the stack check instead of the cache.
     */
    fun activateJoin(
        joinName: String,
        stack: Set<String> = orderedEmptySet,
        turnJoinsOn: Boolean = true,
        errorCheckingOnly: Boolean = false
    ): ActiveJoin? {
        // The base view is never a join, so callers get null and add nothing to their required
        // joins.
        if (joinName == explore.baseView.name) return null // no join for base view

        // Already Joined, return it
        activeJoins[joinName]?.let {
            // The assertion passes when this request is off or the stored join is already on. A
            // later on request for a join stored off fails only when JVM assertions are enabled;
            // otherwise the off join is returned.
            assert(!turnJoinsOn || it.on) {
                "Should not activate anything to be on in the query after activating things to be not on in the query."
            }
            return it
        }

        // Built only when a nested activation needs it; `Set.plus` keeps insertion order, which
        // the `last()` check below depends on.
        val nextStack by lazy { stack + joinName }
        // `getValue` throws `NoSuchElementException` for a name missing from `joinMap`.
        val lookmlJoin = explore.joinMap.getValue(joinName)

        // circular join reference:
        if (stack.contains(joinName)) {
            // The self-join error fires only when the join is the immediate caller. With stack
            // `[a, b]`, a request for `b` reports the error, while a request for `a` returns null
            // silently.
            if (stack.last() == joinName) {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.JOIN_CANNOT_JOIN_ITSELF,
                    lookmlJoin.fileAndLineNum,
                    listOf(joinName)
                )
            } // else, we just return null, the callers of this function will make note of the circularity.
            return null
        }

        // An unsupported type is reported, but activation still continues.
        if (lookmlJoin.joinType !in validJoinTypes) {
            errorCollector.addIssueFromTemplate(
                LookmlErrorTemplate.UNSUPPORTED_OR_UNKNOWN_JOIN_TYPE, lookmlJoin.fileAndLineNum,
                listOf(
                    lookmlJoin.joinType.toLookmlString(),
                    explore.htDialect.getLabel(), explore.htDialect.validJoinTypes().joinToString(", ")
                )
            )
        }

        // Each required grant is checked only for existence in the model.
        lookmlJoin.requiredAccessGrants?.let {
            it.forEach { accessGrantName ->
                val accessGrant = explore.model.accessGrant(accessGrantName)
                if (accessGrant == null) {
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.UNKNOWN_ACCESS_GRANT, lookmlJoin.fileAndLineNum,
                        listOf(accessGrantName, explore.model.name)
                    )
                }
            }
        }

        // derived tables of joins that are turned on have to be required
        val requiresDt = lookmlJoin.view.isDerivedTable && turnJoinsOn
        // Only queued here; the table is loaded later by `requireDerivedTables`.
        if (requiresDt) {
            derivedTablesToRequire.add(lookmlJoin.view.name)
        }

        // Join preprocessing(sqlWhere, sqlOn, foreignKey)
        val (sqlWhereRequiredJoins, sqlWherePromise) = lookmlJoin.sqlWhere?.let {
            // With no `sqlWhere`, the result is an empty join list and a null promise; the joins
            // it does need are added to whichever join variant is built below.
            processJoinSqlToBuildRequiredJoins(it, turnJoinsOn, lookmlJoin, nextStack, errorCheckingOnly)
        } ?: (listOf<ActiveJoin>() to null)

        // Nulls, such as the base view or a circular reference, are dropped, and
        // `errorCheckingOnly` is not forwarded to these recursive calls.
        val explicitlyRequiredJoins = lookmlJoin.requiredJoins.mapNotNull {
            activateJoin(it, nextStack, turnJoinsOn)
        }
        val otherwiseRequiredJoins = explicitlyRequiredJoins + sqlWhereRequiredJoins

        // The table name is rendered at once through `preprocess`, which never turns joins on, in
        // the context of the view the table name comes from.
        val joinTableName = if (turnJoinsOn) {
            preprocess(
                lookmlJoin.sqlTableName,
                lookmlJoin.tableNameFrom.name,
                lookmlJoin.view.fileAndLineNum,
                referencedBy = lookmlJoin.tableNameFrom,
                forTableName = true
            )
        } else {
            // the table name is not rendered when the join is off
            ""
        }
        // Every variant appends the `sqlWhere` joins and the explicit required joins to its own
        // list, without removing duplicates.
        fun makeActiveJoin(
            sqlOn: (() -> String)?,
            requiredJoins: List<ActiveJoin>,
            fullSql: (() -> String)? = null
        ) =
            ActiveJoin(
                lookmlJoin,
                sqlOn,
                requiredJoins + otherwiseRequiredJoins,
                turnJoinsOn,
                joinTableName,
                fullSql,
                liquidRenderer,
                sqlWherePromise
            )
        // Only the first matching source defines the join. For example, a join with both `sqlOn`
        // and `foreignKey` uses `sqlOn`, and `computeForeignKey` is never called for it.
        val join = when {
            lookmlJoin.sqlOn != null -> {
                val (requiredJoins, processedSqlOn) = processJoinSqlToBuildRequiredJoins(
                    lookmlJoin.sqlOn,
                    turnJoinsOn,
                    lookmlJoin,
                    nextStack,
                    errorCheckingOnly
                )
                makeActiveJoin(sqlOn = processedSqlOn, requiredJoins = requiredJoins)
            }
            lookmlJoin.foreignKey != null -> {
                // if we have a foreign key, we use it
                val (sqlOn, fkRequiredJoins) = computeForeignKey(lookmlJoin, nextStack, turnJoinsOn)
                // A foreign key that failed validation yields null SQL, which becomes an empty ON
                // clause.
                makeActiveJoin({ sqlOn.orEmpty() }, fkRequiredJoins)
            }
            lookmlJoin.joinType == LookmlObjectTypes.JoinType.CROSS -> {
                makeActiveJoin(null, listOf())
            }
            lookmlJoin.sql != null -> {
                val (requiredJoins, processedJoinSql) = processJoinSqlToBuildRequiredJoins(
                    lookmlJoin.sql,
                    turnJoinsOn,
                    lookmlJoin,
                    nextStack,
                    errorCheckingOnly
                )
                // With `sql` the whole join text comes from `fullSql`, and no ON clause is built.
                makeActiveJoin(null, requiredJoins = requiredJoins, fullSql = processedJoinSql)
            }
            lookmlJoin.sqlWhere != null -> {
                // `sqlWhere` was already processed above; here it only supplies the join's
                // required joins.
                makeActiveJoin(null, sqlWhereRequiredJoins)
            }
            else -> {
                makeActiveJoin(null, listOf())
            }
        }
        // Stored under the join's own name after all of its dependencies have been activated.
        activeJoins[lookmlJoin.name] = join
        return join
    }

    /**
     * Builds `fk = pk` ON SQL for a foreign-key join from partial promises for the foreign-key
     * field and the joined view's primary key. It returns `(null, empty)` after logging an error
     * when the key lies in the joined view, is unknown, or the joined view has no primary key. The
     * required joins are the join of the foreign key's view plus that join's own required joins.
     */
    private fun computeForeignKey(
        lookmlJoin: LookmlJoin,
        nextStack: Set<String>,
        turnJoinsOn: Boolean
    ): Pair<String?, List<ActiveJoin>> = run {
        if (lookmlJoin.foreignKey == null) {
            // Precondition enforced by `activateJoin`, which reaches here only in its `foreignKey`
            // branch.
            throw AssertionError("Caller should check and only call on foreign key joins")
        }
        // The foreign key is scoped with the base view's name, and its view part is split off for
        // the checks below.
        val fkName = LookmlExplore.qualifiedName(lookmlJoin.foreignKey, explore.baseView.name)
        val fkView = LookmlExplore.splitName(fkName).first
        // A key in the joined view itself is rejected; the `?:` after this `if` turns both error
        // cases into an early `(null, empty)` return.
        val fkField = if (fkView == lookmlJoin.name) {
            errorCollector.addIssueFromTemplate(
                LookmlErrorTemplate.FOREIGN_KEY_CANNOT_BE_IN_SAME_VIEW_AS_JOIN, lookmlJoin.fileAndLineNum,
                listOf(fkName, explore.baseView.name, lookmlJoin.name)
            )
            null
        } else {
            explore.getField(fkName, true).also {
                if (it == null) {
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.UNKNOWN_FOREIGN_KEY, lookmlJoin.fileAndLineNum,
                        listOf(lookmlJoin.name, fkName, fkName)
                    )
                }
            }
        } ?: return@run null to listOf()

        // Cannot be null here: the stack is empty and the field was found above. The foreign-key
        // side uses the same turnJoinsOn as the join.
        val fkProm = partiallyActivateField(
            fkName, referencedBy = lookmlJoin, turnJoinsOn = turnJoinsOn
        )!!

        // `getValue` throws when the join name is not in `aliasedViewMap`.
        val pk = explore.aliasedViewMap.getValue(lookmlJoin.name).primaryKey
            // labelled so that return@run leaves the whole function's run
            ?: run noPrimaryKey@{
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.FOREIGN_KEY_WITH_NO_PRIMARY_KEY, lookmlJoin.fileAndLineNum,
                    listOf(lookmlJoin.name, lookmlJoin.view.name)
                )
                // we can shortcircuit here because we've already logged the error
                return@run null to listOf()
            }

        // Activated with the same on/off setting as the join, so both sides of the equality are
        // resolved alike.
        val pkProm = partiallyActivateField(
            pk.name, referencedBy = lookmlJoin, turnJoinsOn = turnJoinsOn
        )!!

        // Uses each promise's raw `sql`, without liquid rendering or `declaredSql` wrapping. For
        // example, `a.id` and `b.a_id` give `"<a.id sql> = <b.a_id sql>"`.
        val fkSql = "${fkProm.sql} = ${pkProm.sql}"

        // the join of the foreign key's view, and what it requires, are required by this join
        val parentJoin = activateJoin(
            fkField.viewName, nextStack, turnJoinsOn
        )
        // A null parent, meaning the foreign key is on the base view or the reference was
        // circular, contributes no required joins; otherwise the parent's prerequisites come
        // first, then the parent.
        val computedRequiredJoins = if (parentJoin == null) listOf() else {
            parentJoin.requiredJoins + parentJoin
        }

        fkSql to computedRequiredJoins
    }

    /**
     * This validates a field.
     * @param errorCollector The collector to be used for error recording
     * @param field The field to be validated
     * @param fullValidation Whether full(expensive) validation should be done. This is expensive on each field this function is called on
     * @param requiredByFieldName The name of the field that required the field being validated(for error collection)
     */
    private fun validateField(
        errorCollector: LookmlErrorCollector,
        field: LookmlField,
        fullValidation: Boolean = false,
        requiredByFieldName: String?
    ) {
        // filters
        field.filters?.keys?.forEach { fieldName ->
            val qualifiedFieldName = LookmlExplore.qualifiedName(fieldName, field.viewName)
            // Each filter key is scoped to the field's view, and the first failing check among
            // unknown, unfilterable type and `canFilter` off is the only one reported for that
            // key.
            val filteredField = explore.getField(qualifiedFieldName)
            if (filteredField == null) {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.UNKNOWN_FIELD_IN_FILTERS, field.fileAndLineNum,
                    listOf(qualifiedFieldName),
                    field.name,
                    requiredByFieldName.takeIf {
                        // `requiredByFieldName` is attached only when the field is neither
                        // selected nor filtered directly in the query.
                        !queryParams.fieldIsSelected(field.name) && !queryParams.filters.containsKey(
                            field.name
                        )
                    }
                )
            } else if (!filteredField.type.supportsFiltering) {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.FIELD_TYPE_CANNOT_BE_USED_IN_FILTERS, field.fileAndLineNum,
                    listOf(filteredField.type.lookmlName())
                )
            } else if (filteredField is LookmlField && !filteredField.canFilter) {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.FIELD_CANNOT_BE_FILTERED, field.fileAndLineNum,
                    listOf(qualifiedFieldName)
                )
            }
        }

        // Required Fields
        field.requiredFields?.forEach { requiredFieldName ->
            val fullName = LookmlExplore.qualifiedName(requiredFieldName, field.viewName)
            // A missing required field is reported, but activation continues.
            explore.getField(fullName, true)
                ?: errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.UNKNOWN_FIELD,
                    field.fileAndLineNum,
                    listOf(fullName)
                )
        }

        // LabelFromParameter
        field.labelFromParameter?.let {
            val possibleParamName = LookmlExplore.qualifiedName(it, field.viewName)
            // The lookup always runs, but its result is checked only under the condition below.
            val possibleParam = explore.getField(possibleParamName, false)
            // only checked when the field is selected or fully validated
            if (queryParams.fieldIsSelected(field.name) || fullValidation) {
                val paramField = possibleParam as? LookmlField
                if (paramField == null || !paramField.isParameter) {
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.LABEL_FROM_PARAM_MUST_BE_ON_PARAM,
                        field.fileAndLineNum,
                        listOf(field.name)
                    )
                }
            }
        }

        // Primary Key
        if (field.primaryKey && field.type.isDistinct()) {
            // Distinct field types cannot be primary keys; the type appears lower-cased in the
            // message.
            errorCollector.addIssueFromTemplate(
                LookmlErrorTemplate.FIELD_TYPE_CANNOT_BE_PRIMARY_KEY, field.fileAndLineNum,
                listOf(field.type.name.lowercase())
            )
        }

        // List Fields
        val listFieldName = field.listField
        // Checked only for `LIST` fields that name a list field, scoped to the field's view.
        if (field.type == LookmlFieldType.LIST && listFieldName != null) {
            val listField = explore.fieldMap[LookmlExplore.qualifiedName(listFieldName, field.viewName)]
            if (listField == null) {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.UNKNOWN_LIST_FIELD,
                    field.fileAndLineNum,
                    listOf(listFieldName)
                )
            } else {
                if (listField.isMeasure) {
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.LIST_FIELD_MUST_REFERENCE_DIMENSION,
                        field.fileAndLineNum
                    )
                }
            }
        }
        // Measures / Dimensions
        val orderByField = explore.fieldMap[field.orderByField]
        // The order-by name is looked up as written, without scoping; a missing field is skipped,
        // and an error follows only when exactly one of the two is a measure.
        if (orderByField != null && orderByField.isMeasure != field.isMeasure) {
            errorCollector.addIssueFromTemplate(
                LookmlErrorTemplate.ORDER_BY_FIELD_IS_MEASURE_IFF_FIELD_IS_MEASURE,
                field.fileAndLineNum,
                listOf(
                    field.name,
                    if (field.isMeasure) "measure" else "dimension",
                    orderByField.name,
                    if (orderByField.isMeasure) "measure" else "dimension"
                )
            )
        }
        // Unsupported dialect functions
        when (field.type) {
            // The percentile support check uses the dialect's label in the message, while the
            // distinct check below uses `dialectName()`.
            LookmlFieldType.MEDIAN, LookmlFieldType.PERCENTILE -> {
                if (!explore.htDialect.supportsPercentile()) {
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.DIALECT_DOES_NOT_SUPPORT_PERCENTILE,
                        field.fileAndLineNum,
                        listOf(
                            explore.htDialect.getLabel(),
                            field.type.lookmlName()
                        )
                    )
                }
            }
            LookmlFieldType.MEDIAN_DISTINCT, LookmlFieldType.PERCENTILE_DISTINCT -> {
                if (!explore.htDialect.supportsDistinctPercentile()) {
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.DIALECT_DOES_NOT_SUPPORT_PERCENTILE_DISTINCT,
                        field.fileAndLineNum,
                        listOf(explore.htDialect.dialectName()),
                        field.name
                    )
                }
            }
            else -> {}
        }
        // These checks run only when the caller asks for full validation.
        if (fullValidation) {
            // Suggest Dimensions
            field.suggestDimension?.let { suggestDimension ->
                // only checked when no suggest explore is set
                if (field.suggestExplore == null) {
                    val scopedDimName = LookmlExplore.qualifiedName(suggestDimension, field.viewName)
                    if (!explore.fieldMap.containsKey(scopedDimName)) {
                        errorCollector.addIssueFromTemplate(
                            LookmlErrorTemplate.UNKNOWN_OR_EXCLUDED_SUGGEST_DIMENSION,
                            field.fileAndLineNum,
                            listOf(scopedDimName, field.name)
                        )
                    }
                }
            }

            // Do URL liquid-checking. This is very expensive so it waits for fullValidation
            field.links.forEach {
                // Each URL is parsed and rendered only for the errors that rendering records; the
                // output is discarded, and a parse failure skips the render.
                it.url?.let { l ->
                    val liquidTemplate = try {
                        liquidRenderer
                            .createLiquidTemplate(
                                l,
                                field.viewName,
                                null,
                                field.fileAndLineNum
                            )
                    } catch (_: LiquidParseException) {
                        null
                    }
                    val liquidCtx = liquidRenderer.createLiquidContext(
                        field.viewName, LiquidHandler.LiquidRenderType.URL,
                        field.fileAndLineNum
                    )
                    if (liquidTemplate != null) {
                        liquidRenderer.renderLiquid(
                            l,
                            liquidTemplate,
                            liquidCtx
                        )
                    }
                }
            }
        }
    }

    /**
     * Renders each runtime template of a `LookmlField` as HTML for error checking and discards the
     * output; null and other field types are ignored.
     */
    fun validateFieldRuntimeLiquid(field: Field?) {
        (field as? LookmlField)?.let { f ->
            f.runtimeLiquidTemplates(internalParams, errorCollector).forEach {
                liquidRenderer.multiContextualLiquidRender(
                    it, f.viewName,
                    LiquidHandler.LiquidRenderType.HTML,
                    f.fileAndLineNum,
                    f,
                    false
                )
            }
        }
    }

    /**
     * Parses join SQL in the base view's context. For each referenced field outside this join's
     * own view, it activates that view's join and adds its required joins followed by the join
     * itself. Duplicates are kept. The returned lambda builds the SQL lazily, so fields are fully
     * activated only when it runs.
     */
    private fun processJoinSqlToBuildRequiredJoins(
        sqlOn: String, turnJoinsOn: Boolean, lookmlJoin: LookmlJoin, nextStack: Set<String>,
        errorCheckingOnly: Boolean
    ): Pair<List<ActiveJoin>, () -> String> {
        // Join sql is processed in the context of the base view
        val viewContextForJoin = explore.baseView.name
        val proms =
            parseRefsIntoPromiseComponents(sqlOn, viewContextForJoin, nextStack, lookmlJoin, turnJoinsOn, errorCheckingOnly)
        val requiredFieldNames = proms.mapNotNull {
            (it as? SqlToBeRenderedPromise.ChildFieldPromise)?.activeFieldPromise?.fieldName
        }

        val requiredJoins = mutableListOf<ActiveJoin>()
        requiredFieldNames.forEach { fieldName ->
            explore.lookupField(fieldName, true).let {
                if (it.viewName != lookmlJoin.name) {
                    activateJoin(
                        it.viewName, nextStack, turnJoinsOn
                    )?.let { join ->
                        requiredJoins.addAll(join.requiredJoins)
                        requiredJoins.add(join)
                    }
                }
            }
        }

        // `nextStack` already contains this join, so field activations triggered inside the lambda
        // share the same circularity tracking.
        return requiredJoins to { joinSqlComponentPromises(proms, lookmlJoin, nextStack) }
    }

    /**
     * These are fields that have been activated in [partiallyActivateField]
     */
    inner class ActiveFieldPromise(
        val fieldName: String,
        val sqlComponents: List<SqlToBeRenderedPromise>,
        val originalSql: String,
        /**
         * The distinct key where needed (eg. fanned out) for count_distinct, avg_distinct, sum_distinct
         */
        val sqlDistinctKey: SqlToBeRenderedPromise.PreprocessedSqlToBeRenderedPromise?,
        val requiredByFieldName: String?
    ) {
        /**
         * Raw SQL built recursively from child promises, each wrapped in `addParens`, and computed
         * once. No liquid is rendered, no reference type is applied, and nothing is activated
         * fully.
         */
        val sql: String by lazy {
            sqlComponents.joinToString("") { component ->
                when (component) {
                    is SqlToBeRenderedPromise.ChildFieldPromise -> LookmlUtils.addParens(component.activeFieldPromise.sql)
                    is SqlToBeRenderedPromise.Text -> component.str
                    is SqlToBeRenderedPromise.PreprocessedSqlToBeRenderedPromise -> component.sql
                }
            }
        }

        /**
         * The raw promise SQL is wrapped by the explore's SQL generation helper for the given
         * timezone; `lookupField` runs on each call.
         */
        fun declaredSql(queryTimezone: String?): String {
            val lookmlField = explore.lookupField(fieldName, true)
            val rawSql = sql
            return explore.sqlGenerationHelper.wrappedSql(rawSql, lookmlField, queryTimezone)
        }
    }

    /**
     * Computes the distinct key of a field: its own sql_distinct_key when set, otherwise
     * the preprocessed sql of its view's primary key for measures.
     */
    private fun computeSqlDistinctKey(lookmlField: Field): String? {
        // Checks the cases in order. An explicit key on a field with a view is preprocessed
        // immediately. Non-measures get null. Measures fall back to their view's primary key,
        // unless the field is the primary key itself. A `LookmlField` key first has `subTableRefs`
        // applied, while other fields use the raw key and the explore's position.
        val sqlDistinctKey = lookmlField.sqlDistinctKey
        val viewName = lookmlField.viewName
        val (fileAndLineNum, subbedDistinctKey) =
            if (lookmlField is LookmlField && sqlDistinctKey != null) {
                lookmlField.fileAndLineNum to lookmlField.subTableRefs(sqlDistinctKey, explore)
            } else {
                explore.exploreFileAndLineNumber to sqlDistinctKey
            }

        return when {
            subbedDistinctKey != null && viewName != null -> {
                preprocess(
                    subbedDistinctKey, viewName, fileAndLineNum
                )
            }
            !lookmlField.isMeasure -> {
                // distinct key is only used for measures
                null
            }
            viewName != null -> {
                val pk = explore.aliasedViewMap.getValue(viewName).primaryKey
                if (
                    pk != null &&
                    pk.name != lookmlField.name
                ) {
                    // The stack holds the measure's name, so a primary key that refers back to the
                    // measure is reported as circular instead of recursing.
                    activateField(pk.name, setOf(lookmlField.name))?.preprocessedSql
                } else {
                    null
                }
            }
            else -> {
                null
            }
        }
    }

    /**
     * Wraps `originalSql` in the dialect's symmetric-aggregate SQL for distinct types and for
     * types with a symmetric equivalent, and returns null for every other type. For example, an
     * `AVERAGE_DISTINCT` field calls `sqlAvgDistinct(originalSql, key, precision, null)`.
     */
    private fun contingentPreparedSql(
        lookmlField: Field,
        originalSql: String
    ): String? {
        // Any symmetric aggregate type (like sum_distinct)
        // or type that has a symmetric aggregate equivalent
        // needs a contingent
        val symAggType = if (LookmlFieldType.isSymmetricAggregateType(lookmlField.type)) {
            lookmlField.type
        } else {
            lookmlField.type.symAggEquivalentType
        }

        // Lazy so that no key is computed, and no error logged, for fields that return null just
        // below.
        val distinctKey: String? by lazy {
            computeSqlDistinctKey(lookmlField) ?: run {
                // a missing distinct key is an error for the average and sum distinct types
                val type = symAggType
                // Only these three types treat a missing key as an error. `COUNT_DISTINCT`,
                // `MEDIAN_DISTINCT` and `PERCENTILE_DISTINCT` pass a null key to the dialect
                // instead.
                if (
                    type == LookmlFieldType.AVG_DISTINCT ||
                    type == LookmlFieldType.AVERAGE_DISTINCT ||
                    type == LookmlFieldType.SUM_DISTINCT
                ) {
                    // The error position falls back from the field itself, to its view's join, to
                    // the base view.
                    val fileAndLineNum = (lookmlField as? LookmlField)?.fileAndLineNum
                        ?: explore.joinMap[lookmlField.viewName]?.fileAndLineNum
                        ?: explore.baseView.fileAndLineNum
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.DISTINCT_AGG_NO_PRIMARY_KEY,
                        fileAndLineNum,
                        listOf(lookmlField.viewName ?: "")
                    )
                    "FAIL_NO_PK"
                } else {
                    null
                }
            }
        }
        if (symAggType == null) {
            return null
        }

        return when (symAggType) {
            // The distinct key is computed here on first use of the lazy value.
            LookmlFieldType.COUNT_DISTINCT -> explore.htDialect.sqlCountDistinct(distinctKey, false)
            LookmlFieldType.AVG_DISTINCT, LookmlFieldType.AVERAGE_DISTINCT -> explore.htDialect.sqlAvgDistinct(
                originalSql,
                distinctKey, lookmlField.precision.toInt(), null
            )
            LookmlFieldType.SUM_DISTINCT -> explore.htDialect.sqlSumDistinct(
                originalSql,
                distinctKey, lookmlField.precision.toInt(), null
            )
            LookmlFieldType.MEDIAN_DISTINCT -> explore.htDialect.sqlMedian(originalSql, distinctKey)
            LookmlFieldType.PERCENTILE_DISTINCT -> {
                // The cast throws for a non-`LookmlField`; an unset percentile defaults to 50,
                // which becomes the quantile `0.5`.
                val quantile = (lookmlField as LookmlField).percentile ?: 50.0
                explore.htDialect.sqlPercentile(originalSql, quantile / 100.0, distinctKey)
            }

            else -> throw AssertionError("Type ${lookmlField.type.symAggEquivalentType} is not symmetric")
        }
    }

    /**
     * Returns whether a view is in the outer-join set, and throws until `setOuterJoins` has been
     * called.
     */
    fun viewIsOuter(viewName: String) = outerJoinNames?.contains(viewName)
        ?: throw AssertionError("Should not call this before setting outer joins")

    /**
     * Builds the final `ActiveField`, and so requires `setOuterJoins` first. A field on an outer
     * view whose type is not a symmetric aggregate keeps `preprocessedSql`, as does any such field
     * under full validation. Every other field passes `filteredSql` through
     * `contingentPreparedSql`, falling back to `preprocessedSql` when that returns null. The field
     * is then validated, and its name checked against the dialect.
     */
    private fun makeActiveField(
        baseField: Field,
        preprocessedSql: String,
        dependsOnFieldNames: List<String>,
        originalSql: String,
        sqlDistinctKeyPreprocessed: SqlToBeRenderedPromise.PreprocessedSqlToBeRenderedPromise? = null,
        fullValidation: Boolean = false,
        requiredByFieldName: String? = null
    ): ActiveField {
        val outerJoinNames = outerJoinNames
            ?: throw AssertionError("Should not call before setOuterJoinNames")

        val hasOuter = outerJoinNames.contains(baseField.viewName)
        // The locale comes from the user attribute `locale`, and is null when that attribute is
        // absent.
        val locale = internalParams.userAttributeMap["locale"]?.value
        val sqlWithContingencies =
            if (!LookmlFieldType.isSymmetricAggregateType(baseField.type) && (hasOuter || fullValidation)) {
                preprocessedSql
            } else {
                val filteredSql = baseField.filteredSql(explore, errorCollector, lexpHandler)
                // `filteredSql` is computed even when `contingentPreparedSql` returns null and
                // `preprocessedSql` is used instead.
                contingentPreparedSql(baseField, filteredSql) ?: preprocessedSql
            }

        if (baseField is LookmlField) {
            validateField(errorCollector, baseField, fullValidation, requiredByFieldName)
        }

        // A new validator is created for each activation.
        val fieldNameValidator = FieldNameValidator(explore.htDialect, errorCollector)
        // Validate name
        fieldNameValidator.fieldNameError(baseField.name, (baseField as? LookmlField)?.fileAndLineNum ?: explore.exploreFileAndLineNumber)

        // A key preprocessed during partial activation takes precedence over computing one now.
        val sqlDistinctKey =
            sqlDistinctKeyPreprocessed?.sql ?: computeSqlDistinctKey(baseField)

        // The trailing lambda decides how SQL is rendered later. A `LookmlField` without an lexp
        // expression gets multi-context liquid rendering, and any other field gets its SQL back
        // unrendered as a `SimpleResult`.
        return ActiveField(
            explore,
            baseField,
            sqlWithContingencies,
            originalSql,
            dependsOnFieldNames,
            queryParams,
            errorCollector,
            hasOuter,
            outerJoinNames.contains(explore.baseView.name),
            sqlDistinctKey,
            locale
        ) { sqlToRender ->
            if (baseField is LookmlField && baseField.lexpExpression == null) {
                liquidRenderer.multiContextualLiquidRender(
                    sqlToRender,
                    baseField.viewName, LiquidHandler.LiquidRenderType.SQL,
                    baseField.fileAndLineNum,
                    baseField
                )
            } else {
                LookmlLiquidRenderer.MultiContextLiquidRenderResult.SimpleResult(
                    sqlToRender
                )
            }
        }
    }

    /**
     * Resolves a field reference, checks it for errors and hands it to [finisher].
     * @param fieldName The name of the field to check
     * @param stack The fields being activated, used to detect circular references.
     * @param referencedInLookmlBy the referencing object. This is used to check "special" circumstances like being a parameter/distance measure
     */
    private fun <T> fieldActivationHelper(
        fieldName: String,
        stack: Set<String> = mutableSetOf(),
        referencedInLookmlBy: ReferencingObject? = null,
        finisher: (
            sql: String,
            originalSql: String,
            lookmlField: Field,
            stack: Set<String>
        ) -> T,
    ): T? {
        // A referencer whose name is a field of type `DISTANCE` relaxes several checks below, such
        // as circular and unknown references that stay silent.
        val isSpecialDistanceRef = explore.fieldMap[referencedInLookmlBy?.name]?.type == LookmlFieldType.DISTANCE
        // Circularity is detected by name: a field already on the stack stops activation and
        // returns null.
        if (stack.contains(fieldName)) {
            // if the circularity isn't a duplicate from a distance function, add an error
            if (!isSpecialDistanceRef) {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.CIRCULAR_REFERENCE,
                    referencedInLookmlBy?.fileAndLineNum,
                    listOf(stack.joinToString(", "))
                )
            }
            return null
        }
        // `nextStack` adds this field, so references reached through filters, the filter
        // expression or the finisher see it on the stack.
        val nextStack by lazy { stack + fieldName }
        // Dynamic query fields are looked up only for top-level requests; a LookML reference never
        // resolves to a dynamic field.
        val dynamicField = if (referencedInLookmlBy == null) queryParams.getDynamicField(fieldName) else null
        if (dynamicField != null) {
            // dynamic fields skip the lookml reference checks below
            val dynamicSql = dynamicField.sql(explore, errorCollector, lexpHandler)
            val dynamicOriginalSql = dynamicField.originalSql(explore, errorCollector, lexpHandler)
            return finisher(dynamicSql, dynamicOriginalSql, dynamicField, nextStack)
        }
        // An unknown field returns null after one error chosen by its view part, the text before
        // the first dot. For example, for `orders.total` it reports an unknown field if `orders`
        // is joined or is the base view, an inaccessible view if the model has `orders`, and an
        // unknown view otherwise.
        val lookmlField = explore.getField(fieldName, true) ?: run {
            val view = fieldName.split(".").first()
            if (referencedInLookmlBy == null) {
                // Without a referencer there is nowhere to attach the error, so this case throws.
                throw AssertionError("Should not ask to activateField on a DNE field outside of a referencing context")
            }
            if (isSpecialDistanceRef) {
                return null
            } else if (explore.joinMap.containsKey(view) || view == explore.baseView.name) {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.UNKNOWN_OR_INACCESSIBLE_FIELD,
                    referencedInLookmlBy.fileAndLineNum,
                    listOf(fieldName, referencedInLookmlBy.name),
                    (referencedInLookmlBy as? FieldFromView)?.name,
                    null,
                    true.takeIf { referencedInLookmlBy == filterExpReference }
                )
            } else {
                if (explore.model.hasView(view)) {
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.INACCESSIBLE_VIEW_REF,
                        referencedInLookmlBy.fileAndLineNum,
                        listOf(
                            view,
                            referencedInLookmlBy.name,
                            view,
                            explore.name,
                            explore.name
                        ),
                        null,
                        null,
                        true.takeIf { referencedInLookmlBy == filterExpReference }
                    )
                } else {
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.UNKNOWN_VIEW_REF,
                        referencedInLookmlBy.fileAndLineNum,
                        listOf(
                            view,
                            referencedInLookmlBy.name,
                            view,
                            explore.model.name,
                            explore.model.name
                        ),
                        null,
                        null,
                        true.takeIf { referencedInLookmlBy == filterExpReference }
                    )
                }
            }
            return null
        }
        // The measure check depends on the referencer's kind, and is skipped for distance
        // references and top-level requests.
        if (lookmlField.isMeasure && referencedInLookmlBy != null && !isSpecialDistanceRef) {
            // some referencing objects may not reference measures
            referencedInLookmlBy.aggregateReferenceError()?.let { aggRefError ->
                when (aggRefError) {
                    ReferencingObject.AggregteReferenceErrorType.DIMENSIONS_CANNOT_REFERENCE -> {
                        errorCollector.addIssueFromTemplate(
                            LookmlErrorTemplate.DIMENIONS_CANNOT_REFERENCE_AGGREGATES,
                            referencedInLookmlBy.fileAndLineNum,
                            listOf(lookmlField.name),
                            null,
                            null,
                            true.takeIf { referencedInLookmlBy == filterExpReference }
                        )
                    }
                    ReferencingObject.AggregteReferenceErrorType.FILTER_EXPRESSION_CANNOT_REFERENCE -> {
                        errorCollector.addIssueFromTemplate(
                            LookmlErrorTemplate.FILTER_EXPRESSION_CANNOT_REFERENCE_AGGREGATES,
                            referencedInLookmlBy.fileAndLineNum,
                            listOf(lookmlField.name),
                            null,
                            null,
                            true.takeIf { referencedInLookmlBy == filterExpReference }
                        )
                    }
                    ReferencingObject.AggregteReferenceErrorType.AGGREGATE_TYPE_CANNOT_REFERENCE -> {
                        errorCollector.addIssueFromTemplate(
                            LookmlErrorTemplate.BUILT_IN_MEAUSURES_CANNOT_REFERENCE_OTHER_MEASURES,
                            referencedInLookmlBy.fileAndLineNum,
                            emptyList(),
                            null,
                            null,
                            true.takeIf { referencedInLookmlBy == filterExpReference }
                        )
                    }
                    else -> {}
                }
            }
        }

        // The field's own definition errors are merged, attributed to the field's name.
        errorCollector.mergeUpstreamErrors(lookmlField.definitionErrors, null, false, null, lookmlField.name)

        // Both SQL forms are computed before the filtered fields below are activated.
        val originalSql = lookmlField.originalSql(explore, errorCollector, lexpHandler)
        val fullSql = lookmlField.sql(explore, errorCollector, lexpHandler)

        lookmlField.filters?.let { fieldFilters ->
            fieldFilters.keys.forEach { filteredField ->
                val fullyScopedFilteredField = LookmlExplore.qualifiedName(filteredField, lookmlField.viewName)
                // A filter on the field itself is reported instead of recursing.
                if (fullyScopedFilteredField == lookmlField.name) {
                    errorCollector.addIssueFromTemplate(LookmlErrorTemplate.CIRCULAR_FILTER_REFERENCE, lookmlField.fileAndLineNum)
                } else {
                    // Filtered fields run through the same finisher for its side effects, such as
                    // caching and join activation; the result is discarded.
                    fieldActivationHelper(
                        fullyScopedFilteredField, nextStack, lookmlField, finisher
                    )
                }
            }
        }

        // fields in the filter expression need activation before the measure
        lookmlField.filterExpression?.let {
            // Text parts of the filter expression are ignored; each reference is scoped to the
            // field's view and activated before the measure itself.
            LookmlUtils.parseLookerRefs(it, { }) { refFieldName, _ ->
                val fullReferencedFieldName =
                    LookmlExplore.qualifiedName(refFieldName, lookmlField.viewName)
                fieldActivationHelper(fullReferencedFieldName, nextStack, lookmlField, finisher)
            }
        }
        // The finisher gets the stack that includes this field.
        return finisher(fullSql, originalSql, lookmlField, nextStack)
    }

    /**
     * Records a deferred promise for a field and returns the memoized one on repeat calls, so the
     * first `turnJoinsOn` value wins. Its references are parsed now, in the field's view context,
     * or in no context for dynamic fields. A dynamic field's own required fields are partially
     * activated with the caller's stack. The field's view join is activated with the given on/off
     * setting.
     */
    fun partiallyActivateField(
        fieldName: String,
        stack: Set<String> = mutableSetOf(),
        referencedBy: ReferencingObject? = null,
        turnJoinsOn: Boolean = true
    ): ActiveFieldPromise? {
        preActivatedFields[fieldName]?.let { prom ->
            return prom
        }
        // Returns null on circular or unknown references, and nothing is stored then.
        return fieldActivationHelper(
            fieldName,
            stack,
            referencedBy
        ) { fullSql, originalSql, lookmlField, nextStack ->
            val referencer = lookmlField as? LookmlField ?: referencedBy
            // dynamic don't have view context, so they need their refs to be qualified
            val viewContext = if (lookmlField.dynamic) null else lookmlField.viewName
            val fullPromiseComponents = parseRefsIntoPromiseComponents(
                fullSql,
                viewContext,
                nextStack,
                referencer,
                turnJoinsOn
            )
            if (lookmlField.dynamic) {
                lookmlField.requiredByDynamicField()?.forEach {
                    partiallyActivateField(it, stack, turnJoinsOn = turnJoinsOn)
                }
            }

            val sqlDistinctKey =
                if (lookmlField is LookmlField && lookmlField.sqlDistinctKey != null) {
                    val subbedKey = lookmlField.subTableRefs(lookmlField.sqlDistinctKey as String, explore)
                    // The distinct key is turned into a promise now, with this field on the stack,
                    // but rendered only when read.
                    preprocessPromise(subbedKey, lookmlField.viewName, lookmlField.fileAndLineNum, nextStack, lookmlField)
                } else {
                    null
                }

            // `requiredByFieldName` is the first name on the stack, which is the outermost field
            // of the reference chain, or null for top-level requests.
            ActiveFieldPromise(
                lookmlField.name,
                fullPromiseComponents,
                originalSql,
                sqlDistinctKey,
                requiredByFieldName = stack.firstOrNull(),
            ).also { preFa ->
                preActivatedFields[lookmlField.name] = preFa
                val viewName = lookmlField.viewName
                if (viewName != null) {
                    // The join is activated with a fresh stack, so join circularity is tracked
                    // apart from field circularity.
                    activateJoin(viewName, turnJoinsOn = turnJoinsOn)
                }
            }
        }
    }

    /**
     * This activates a field in the query, if it hasn't already been activated.
     * @param fieldName The name of the field to activate for the query
     * @param stack Used to track circular dependencies
     * @param referencedBy The object referencing the field
     * @param fullValidation Whether full(expensive) validation should be done.
     * This is expensive on each field this function is called on
     */
    fun activateField(
        fieldName: String,
        stack: Set<String> = orderedEmptySet,
        referencedBy: ReferencingObject? = null,
        fullValidation: Boolean = false
    ): ActiveField? {
        // Memoized by name. Otherwise, child references are parsed without turning joins on and
        // then fully activated at once. A dynamic field here reaches the finisher and throws,
        // because the check right after this is not relaxed for it.
        activeFields[fieldName]?.let { return it }
        return fieldActivationHelper(
            fieldName,
            stack,
            referencedBy
        ) { fullSql, originalSql, lookmlField, _ ->

            if (lookmlField !is LookmlField) {
                throw AssertionError("Should not call ActivateField on a dynamic field")
            }

            val lookmlFieldName = lookmlField.name

            // Same set as the finisher's own stack argument, since both add this field's name to
            // `stack`.
            val nextStack = stack + lookmlFieldName
            val processedComponents = parseRefsIntoPromiseComponents(
                fullSql,
                lookmlField.viewName,
                nextStack,
                lookmlField,
                false
            )

            // Child fields are activated eagerly here, unlike the deferred promises of
            // `partiallyActivateField`.
            val prepared = joinSqlComponentPromises(processedComponents, lookmlField, nextStack)
            val dependsOnFieldNames = extractFieldDependencies(processedComponents)

            val activeField = makeActiveField(
                lookmlField,
                prepared,
                dependsOnFieldNames,
                originalSql,
                fullValidation = fullValidation,
                requiredByFieldName = stack.firstOrNull(),
            )
            // Stored before the join and the prerender below, so a reference back to this field
            // during them returns this instance.
            activeFields[lookmlFieldName] = activeField

            // activate the join of the field's view without turning it on
            activateJoin(lookmlField.viewName, turnJoinsOn = false)
            // prerender to check for errors
            activeField
                .finalRenderedSqlForContext(QueryParams.TotalsContext.MAIN)
            // The prerender result is discarded; only the errors it records matter.
            activeField
        }
    }

    /**
     * Parses filter expression sql for references, turning on the joins they need.
     */
    fun preprocessFilterExpressionSql(sql: String) {
        // Parsed only for side effects: references are resolved in the base view's context with
        // joins turned on, and the shared filter-expression referencer makes measure references
        // report the filter-expression error.
        parseRefsIntoPromiseComponents(
            sql,
            explore.baseView.name,
            orderedEmptySet,
            filterExpReference,
            turnJoinsOn = true
        )
    }

    /**
     * This preprocesses sql tokens extracted from an Explore and render a promise.
     * The promise will activate fields on request.
     * The primary use case is lookml object construction, or [preprocessTableSqlForErrors],
     * but you may want to use this in exceptional circumstances and check it for errors by calling it
     */

    fun preprocessPromise(
        sql: String,
        viewContext: String,
        fileAndLineNum: LookmlErrorCollector.FileAndLineNumber,
        stack: Set<String> = orderedEmptySet,
        referencedBy: ReferencingObject? = null,
        turnJoinsOn: Boolean = true,
        forTableName: Boolean = false
    ): SqlToBeRenderedPromise.PreprocessedSqlToBeRenderedPromise {
        // Parsing happens immediately, so errors and any join activation happen now; only the full
        // activation and text assembly wait until the promise's `sql` is read.
        val processedComponents =
            parseRefsIntoPromiseComponents(
                sql,
                viewContext,
                stack,
                referencedBy,
                turnJoinsOn,
                forTableName = forTableName
            )

        return SqlToBeRenderedPromise.PreprocessedSqlToBeRenderedPromise {
            processedComponents.joinToString("") { toBeRenderedPromise ->
                when (toBeRenderedPromise) {
                    is SqlToBeRenderedPromise.ChildFieldPromise -> {
                        // Each reference is activated with the caller's stack, not a stack that
                        // includes the promise's owner.
                        val activeField = activateField(
                            toBeRenderedPromise.activeFieldPromise.fieldName,
                            stack
                        ) ?: return@joinToString ""
                        LookmlUtils.addParens(
                            activeField
                                .referenceSql(
                                    toBeRenderedPromise.refType,
                                    fileAndLineNum,
                                    referencedBy
                                )
                        )
                    }
                    is SqlToBeRenderedPromise.Text -> toBeRenderedPromise.str
                    is SqlToBeRenderedPromise.PreprocessedSqlToBeRenderedPromise -> toBeRenderedPromise.sql
                }
            }
        }
    }

    /**
     * Preprocess Table Sql. Call this implicitly to log Table sql errors.
     */
    fun preprocessTableSqlForErrors(
        sql: String,
        viewContext: String,
        referencedBy: ReferencingObject? = null
    ) {
        // Joins are never turned on here, because `parseRefsIntoPromiseComponents` passes
        // `turnJoinsOn && !errorCheckingOnly` to the parser.
        parseRefsIntoPromiseComponents(
            sql,
            viewContext,
            orderedEmptySet,
            referencedBy,
            turnJoinsOn = false,
            errorCheckingOnly = true,
            forTableName = true
        )
    }

    // Splits sql into text and partially activated field references.
    private fun parseRefsIntoPromiseComponents(
        sql: String,
        viewContext: String?,
        stack: Set<String>,
        referencedBy: ReferencingObject?,
        turnJoinsOn: Boolean,
        errorCheckingOnly: Boolean = false,
        forTableName: Boolean = false
    ): List<SqlToBeRenderedPromise> {
        // The text adder and the reference parser append to the same list in document order. Joins
        // are turned on only when `turnJoinsOn` is true and `errorCheckingOnly` is false; for
        // example, `true` and `true` gives the parser `false`.
        val components = mutableListOf<SqlToBeRenderedPromise>()

        val collectComponents = TextComponentAdder(components)
        val findReference = RefComponentParser(
            this, forTableName, viewContext, referencedBy, stack, errorCheckingOnly, turnJoinsOn && !errorCheckingOnly, components
        )

        LookmlUtils.parseLookerRefs(sql, collectComponents, findReference)
        return components
    }

    /**
     * Preprocesses sql and renders its field references.
     *
     * @param sql The SQl to be preprocessed
     * @param viewContext The view context the sql is originating from
     * If the sql originates from the base view, use its name
     * @param fileAndLineNum (parent object) available for errors
     * @param stack The stack is used for tracking circular references
     * @param referencedBy The object that is requiring the preprocess
     * @param forTableName Whether this sql is for a sql_table_name. This is false by default
     */
    fun preprocess(
        sql: String,
        viewContext: String,
        fileAndLineNum: LookmlErrorCollector.FileAndLineNumber,
        stack: Set<String> = emptySet(),
        referencedBy: ReferencingObject? = null,
        forTableName: Boolean = false
    ): String {
        // Joins are never turned on, and reading `sql` forces the promise, so every referenced
        // field is fully activated before this returns.
        return preprocessPromise(
            sql,
            viewContext,
            fileAndLineNum,
            stack,
            referencedBy,
            turnJoinsOn = false,
            forTableName = forTableName
        ).sql
    }

    // the same as preprocess, but it renders liquid
    fun preprocessAndRender(
        sql: String,
        viewContext: String,
        fileAndLineNum: LookmlErrorCollector.FileAndLineNumber,
        nextStack: Set<String> = orderedEmptySet,
        referencedBy: ReferencingObject? = null,
        forField: LookmlField? = null,
        liquidRenderType: LiquidHandler.LiquidRenderType = LiquidHandler.LiquidRenderType.SQL
    ): LookmlLiquidRenderer.MultiContextLiquidRenderResult {
        // Field references are substituted first and liquid rendered after, across all totals
        // contexts; table-name mode is never used here.
        val sql = preprocess(
            sql,
            viewContext,
            fileAndLineNum,
            nextStack,
            referencedBy
        )
        val tmpRes = liquidRenderer.multiContextualLiquidRender(
            sql,
            viewContext, liquidRenderType,
            fileAndLineNum,
            forField
        )
        return tmpRes
    }

    fun setOuterJoins(outerJoinNames: Set<String>) {
        // Throws on a second call; it must run before `activateFieldsInQuery`, `activateField` or
        // `viewIsOuter`.
        if (this.outerJoinNames != null) {
            throw AssertionError("Should only call activateFieldsInQuery once.")
        }
        this.outerJoinNames = outerJoinNames
    }

    /**
     * Shared constants; `orderedEmptySet` is only ever extended with `plus`, which returns a new
     * set.
     */
    companion object {
        // reused empty stack set that keeps insertion order
        private val orderedEmptySet: Set<String> = LinkedHashSet()

        // Some special referencing context for errors.
        private val filterExpReference = object : ReferencingObject {
            // The null position means errors raised for this referencer carry no file location,
            // and error calls compare it by identity to set their final flag.
            override val fileAndLineNum: LookmlErrorCollector.FileAndLineNumber? = null
            override val name = "filter expression"
            override fun aggregateReferenceError() =
                ReferencingObject.AggregteReferenceErrorType.FILTER_EXPRESSION_CANNOT_REFERENCE
        }
    }
}
