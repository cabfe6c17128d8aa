/*
 * Builds LookmlExplore objects on demand from parsed YAML explore definitions, checking them
 * against the model's views, datagroups and SQL dialect. explore() looks up the definition and
 * resolves the base view. It then turns each join map into a LookmlJoin and converts the declared
 * queries. Finally it merges view errors, lists aggregate tables and constructs the explore.
 * Problems are recorded in the definition's own error collector, which becomes the result's
 * upstream errors. Results are cached by name only when the requested dev mode equals the model's
 * mode, so requests in the other mode are rebuilt each time.
 */
package com.valdavio.aragonite.yaml_bridge

import com.valdavio.aragonite.interfaces.Explore
import com.valdavio.aragonite.interfaces.Model
import com.valdavio.aragonite.model.LookmlErrorCollectorImpl
import com.valdavio.aragonite.model.LookmlErrorTemplate
import com.valdavio.aragonite.model.LookmlExplore
import com.valdavio.aragonite.model.LookmlField
import com.valdavio.aragonite.model.LookmlJoin
import com.valdavio.aragonite.model.LookmlQuery
import com.valdavio.lookml_common.LookmlObjectTypes

/**
 * Model backed by YAML resources; isDevMode decides which requests may read and fill the explore
 * cache.
 */
class ModelFromYaml(
    private val resources: List<Resource>, connection: Connection?, private val isDevMode: Boolean
) : Model {
    /**
     * Explore cache keyed by explore name; only non-null explores are ever stored, and a hit needs
     * a non-null entry.
     */
    private val memoizedExploreMap = mutableMapOf<String, LookmlExplore?>()

    // Builds an Explore from its YAML definition, resolving its joins, fields, queries and errors.
    override fun explore(exploreName: String, devMode: Boolean): Explore {
        // A cached explore is reused only when devMode equals isDevMode; for example, a dev-mode
        // model asked with devMode false always rebuilds.
        val memoizedExplore = memoizedExploreMap.get(exploreName)
        if (memoizedExplore != null && devMode == isDevMode) return memoizedExplore
        // An unknown explore name throws instead of recording an issue, unlike every other check
        // here.
        val exploreDef = objectMap.exploreDefs.get(exploreName) ?: run {
                throw Model.NoSuchExploreException(exploreName)
            }
        val errorCollector: LookmlErrorCollectorImpl = exploreDef.errorCollector
        // Validates the explore's own keys, reporting problems under the label "explore
        // definition".
        exploreDef.yamlDefWrapped.checkParams(
            errorCollector, "explore definition"
        )
        // A missing base view records two issues and returns a blank explore at once, so joins and
        // queries are never processed and the cache-store step at the end is skipped.
        val viewForBase = getView(exploreDef.viewName) ?: run {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.UNKNOWN_VIEW_FOR_EXPLORE,
                    exploreDef.fileAndLineNum,
                    listOf(exploreDef.view ?: exploreName)
                )
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.UNKNOWN_VIEW_REFERENCED_BY_EXPLORE,
                    exploreDef.fileAndLineNum,
                    listOf(exploreDef.viewName, exploreName)
                )
                return blankExplore(errorCollector, exploreName, exploreDef, devMode)
            }
        // An unknown persist_with datagroup only records an issue; building continues.
        if (exploreDef.persistWith != null && this.datagroup(exploreDef.persistWith) == null) {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.PERSIST_WITH_UNKNOWN_DATAGROUP,
                    exploreDef.fileAndLineNum,
                    listOf(exploreDef.persistWith, name)
                )
            }
        if (exploreDef.view != null && !this.hasView(exploreDef.view)) {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.UNKNOWN_VIEW_REFERENCED_BY_EXPLORE,
                    exploreDef.fileAndLineNum,
                    listOf(exploreDef.view, exploreDef.name)
                )
            }
        // When the dialect cannot join, one issue is recorded per declared join and all joins are
        // dropped; an empty join list records nothing.
        val declaredJoins = if (!htDialect.supportsJoins()) {
            if (exploreDef.joins.isNotEmpty()) {
                    exploreDef.joins.forEach {
                        errorCollector.addIssueFromTemplate(
                            LookmlErrorTemplate.DIALECT_DOES_NOT_SUPPORT_JOINS,
                            fileAndLineNumFromParams(it),
                            listOf(htDialect.label)
                        )
                    }
                    // We set the joins to empty for the rest of processing.
                    listOf()
                } else exploreDef.joins
        } else exploreDef.joins
        // mapNotNull drops joins whose view cannot be resolved, so the resulting list holds only
        // joins with a real view.
        var joins = declaredJoins.mapNotNull { joinMap: Any? ->
            joinMap as Map<Any?, Any?>
            val params = ParamsChecker(joinMap, setOf("outer_only"))
            val joinFileAndLineNum = fileAndLineNumFromParams(params)
            // A missing or non-string join name makes this cast throw.
            val joinName = params.get("join") as String
            // Without from, the view shares the join's name; join: users resolves view users.
            val viewName = (params.get("from") ?: joinName) as String
            // The type is uppercased before lookup, so "inner" matches INNER; absent means
            // LEFT_OUTER, and an unknown value records an issue listing the dialect's valid types,
            // then falls back to LEFT_OUTER.
            val joinType = try {
                LookmlObjectTypes.JoinType.valueOf(
                    (params.get("type") as? String)?.uppercase() ?: "LEFT_OUTER"
                )
            } catch (e: IllegalArgumentException) {
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.UNSUPPORTED_OR_UNKNOWN_JOIN_TYPE,
                        joinFileAndLineNum,
                        listOf((params.get("type") as? String) ?: "", htDialect.label, htDialect.validJoinTypes().joinToString(", "))
                    )
                    LookmlObjectTypes.JoinType.LEFT_OUTER
                }
            val foreignKey = params.get("foreign_key") as? String
            val declaredRelationship =
                params.get("relationship") as? String
            // A join counts as bare when every key is internal or is view_label, required_joins,
            // fields or join; {join: orders, fields: [...]} is bare, and adding sql_on makes it
            // not.
            val assumeValidBareJoin = params.keys.all { key ->
                (key is String) && (
                    isInternalParam(key) ||
                        key == "view_label" ||
                        key == "required_joins" ||
                        key == "fields" ||
                        key == "join"  // allow "join" since that's the join's name
                    )
            }
            // A declared relationship is uppercased and an invalid one records an issue; whether
            // invalid or absent, the result defaults to MANY_TO_ONE.
            val relationship = if (declaredRelationship != null) {
                try {
                    LookmlObjectTypes.JoinRelationship.valueOf(
                        declaredRelationship.uppercase()
                    )
                } catch (e: IllegalArgumentException) {
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.INVALID_JOIN_RELATIONSHIP, joinFileAndLineNum
                    )
                    LookmlObjectTypes.JoinRelationship.MANY_TO_ONE
                }
            } else {
                // run required 'join relationship' checks only in dev_mode
                if (devMode) {
                    // Relationship is required whenever `foreign_key:` is absent and the
                    // join declares more than a bare join.
                    if (foreignKey == null && !assumeValidBareJoin) {
                        // Reached only in dev mode, so production builds never report a missing
                        // relationship.
                        errorCollector.addIssueFromTemplate(
                            LookmlErrorTemplate.JOIN_RELATIONSHIP_MISSING, joinFileAndLineNum
                        )
                    }
                }
                // default to many_to_one
                LookmlObjectTypes.JoinRelationship.MANY_TO_ONE
            }
            // fields is either a String or a List<String>
            val fields = params.get("fields").let {
                // A single string becomes a one-item list; anything that is neither a string nor a
                // list yields null.
                if (it is String) listOf(it) else it as? List<String>
            }
            // TODO make this lazy
            val viewObj = getView(viewName)
            val sqlOn = params.get("sql_on") as? String
            val sqlTableName = params.get("sql_table_name") as? String
            val requiredAccessGrants = params.get("required_access_grants") as? List<String>
            val requiredJoins = params.get("required_joins") as? List<String>
            val sql = params.get("sql") as? String
            val viewLabel = localizedStringParam(params.get("view_label"))
            val sqlWhere = params.get("sql_where") as? String
            // An unresolved view records an issue naming the view twice plus the model name, and
            // the join becomes null.
            val join = if (viewObj == null) {
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.UNKNOWN_VIEW,
                        fileAndLineNumFromParams(params),
                        listOf(viewName, viewName, name)
                    )
                    null
                } else {
                    LookmlJoin(
                        joinName,
                        sqlOn,
                        foreignKey,
                        viewObj,
                        joinType,
                        relationship,
                        fileAndLineNumFromParams(params),
                        fields,
                        sqlTableName,
                        requiredAccessGrants ?: listOf(),
                        requiredJoins ?: listOf(),
                        sql,
                        viewLabel,
                        sqlWhere,
                        exploreName
                    )
                }
            // A join that is not a valid real join reports a missing join method unless it is
            // bare; bare joins skip parameter checking entirely.
            if (join != null && !join.declarationIsValidRealJoin()) {
                if (!assumeValidBareJoin) {
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.MISSING_OR_MISSPELLED_JOIN_METHOD,
                        joinFileAndLineNum,
                        listOf(join.name, exploreName)
                    )
                }
            } else {
                // Runs for valid joins and also for joins whose view was missing, since join is
                // null there.
                params.checkParams(errorCollector, "join")
            }
            join
        }
        // Same normalization as join fields: a string is wrapped, and a non-list becomes null.
        val fields = exploreDef.fields.let {
            if (it is String) listOf(it)
            else it as? List<String>
        }
        // Each query needs a string name; its label falls back to the titleized name.
        val lookmlQueries = exploreDef.lookmlQueries.map {
            val declaredName = it.get("query") as String
            val label = localizedStringParam(it.get("label"))
                ?: LookmlField.titleizeWithLocalizability(declaredName)
            val filters = it.get("filters") as? Map<String, Any>
                ?: mapOf()
            val dimensions = (it.get("dimensions") as? List<String>
                ?: listOf()).map {
                // Dimensions, measures and filter keys are qualified against the base view's name,
                // but pivots are left as written.
                LookmlExplore.qualifiedName(it, exploreDef.viewName)
            }
            val measures = (it.get("measures") as? List<String>
                ?: listOf()).map {
                LookmlExplore.qualifiedName(it, exploreDef.viewName)
            }
            val pivots = (it.get("pivots") as? List<String>
                ?: listOf())
            val lookmlQuery = LookmlQuery(
                declaredName,
                label,
                filters.mapKeys { (name, _) ->
                    LookmlExplore.qualifiedName(name, exploreDef.viewName)
                },
                dimensions,
                measures,
                pivots
            )
            // Queries are keyed by name; with duplicate names, toMap keeps the later one.
            lookmlQuery.name to lookmlQuery
        }.toMap()

        // collect possible errors from the base view and the joined views
        val allViews = listOf(viewForBase) + joins.map(LookmlJoin::view)
        for (view in allViews) {
            errorCollector.mergeUpstreamErrors(view.definitionErrors)
        }

        // Names take the form explore::table; explore orders with table daily gives
        // "orders::daily".
        val aggregateTablesDeclared = exploreDef.aggregateTableDefs.keys.map {
            "${exploreName}::${it}"
        }
        // Dialects without persistent derived table support get no aggregate tables, even when
        // some are declared.
        val aggregateTables =
            if (htDialect.supportsPersistentDerivedTables()) {
                if (aggregateTablesDeclared.isNotEmpty()) {
                    aggregateTablesDeclared
                } else {
                    // no aggregate tables declared for this explore
                    listOf<String>()
                }
            } else {
                listOf<String>()
            }

        //Supports Case Sensitive
        if (exploreDef.caseSensitive != null && !htDialect.supportsCaseSensitive()) {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.DIALECT_DOES_NOT_SUPPORT_CASE_SENSITIVE,
                    exploreDef.fileAndLineNum,
                    listOf(htDialect.label)
                )
            }

        // The collector is converted at this point, so the explore carries every issue recorded
        // above; this model is passed as the explore's owner.
        return LookmlExplore(
            exploreName,
            devMode,
            this,
            viewForBase,
            joins,
            fields,
            lookmlQueries,
            aggregateTables,
            errorCollector.toUpstreamErrors(),
            exploreDef.fileAndLineNum,
            exploreDef.view,
            exploreDef.symmetricAggregates,
            exploreDef
        ).also {
            // only cache if dev mode matches
            if (devMode == isDevMode) {
                // Stored only for the model's own mode, matching the read condition at the top.
                memoizedExploreMap[exploreName] = it
            }
        }
    }

}
