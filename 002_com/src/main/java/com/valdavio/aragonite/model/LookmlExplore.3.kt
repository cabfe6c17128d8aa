/*
 * Models one explore built around a base view and its joins, and answers questions about it: the
 * rendered SQL table name, how a field name resolves through aliases, which joins keep their row
 * grain, how set references expand, and single-view sub-explores. The constructor builds three
 * lookups once (joins by name, fields by name, and a ViewLike per join) that the methods then read
 * without changing. Explore-wide properties such as access filters, sql_always_where and sets come
 * from the delegated ExploreProperties, and single-view explores reuse this explore's properties
 * through a delegating object.
 */
package com.valdavio.aragonite.model

import com.valdavio.aragonite.Aragonite
import com.valdavio.aragonite.interfaces.Explore
import com.valdavio.aragonite.interfaces.ExploreProperties
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.Model
import com.valdavio.aragonite.prepare.ActiveJoin
import com.valdavio.aragonite.prepare.Preprocessor
import com.valdavio.dialects.HTDialect
import com.valdavio.lookml_common.LookmlObjectTypes

class LookmlExplore(
    override val name: String,
    val devMode: Boolean,
    val model: Model,
    private val baseView: LookmlView,
    fieldsIncludeExcludeList: List<String>,
    overrideViewFieldsIncludeExclude: List<String>?,
    private val aggregateTableNames: List<String>,
    val exploreDefErrors: LookmlErrorCollector.UpstreamLookmlErrors,
    fileAndLineNum: FileAndLineNumber?,
    exploreProperties: ExploreProperties,
) : Explore, ExploreProperties by exploreProperties {

    class CannotGetSingleTableExplore(m: String) : java.lang.Exception(m)

    private val htDialect: HTDialect = model.htDialect

    /**
     * Later joins with the same name replace earlier ones in this lookup, which singleTableExplore
     * uses to find a join by name.
     */
    private val joinMap: Map<String, LookmlJoin> =
        baseView.joins.associateBy { j -> j.name } as Map<String, LookmlJoin>
    /**
     * resolvedMaybeAliasedFieldName uses this to tell a real field from a name that only exists as
     * an alias.
     */
    private val fieldMap: Map<String, LookmlField> = fieldList.fieldAndConditionFieldMapping
    /**
     * Joins whose name or view name is null get no entry, so expandFieldList cannot scope sets to
     * them.
     */
    private val aliasedViewMap: Map<String, Aragonite.ViewLike> = baseView.joins.mapNotNull { j ->
        j.aliasedViewFieldList.let {
            if (j.name == null || j.view.name == null) {
                null
            } else {
                j.name to Aragonite.ViewLike(
                    name = j.view.name,
                    extends = j.view.extendsViews,
                    view = j.view,
                    joinName = j.name,
                    naturalJoinName = j.view.name,
                    viewFieldMapping = it.fieldAndConditionFieldMapping,
                    setMap = j.view.setMap,
                    fileAndLineNum = j.fileAndLineNum,
                    joinedViewsRawAliasing = listOf(),
                    joinedViewsContained = listOf(),
                    aliasedViewMap = mapOf(),
                    baseViewName = j.view.name,
                    setUnurlifier = { sSetName ->
                        j.view.setMap[sSetName]?.fieldList?.joinToString(",") { field ->
                            "\${${if (field.qualifiedName.startsWith(name)) {
                                field.qualifiedName
                            } else {
                                "$name.${field.viewBased}"
                            }}}"
                        }
                            ?: "\${$sSetName}"
                    },
                    recursiveField = false,
                    visibility = j.view.visibility,
                )
            }
        }
    }.toMap()

    /**
     * Builds a throwaway Preprocessor with no query parameters, so only the default internal
     * parameters can affect the result. Issues recorded in errorCollector are not passed back to
     * the caller.
     */
    fun sqlTableName(): String {
        val errorCollector = LookmlErrorCollectorImpl()
        return Preprocessor(
            explore = this,
            parameters = Aragonite.QueryParamsFromRaw(mapOf()),
            internalParameters = Aragonite.defaultInternalParameters,
            errorCollector = errorCollector,
        ).let {
            it.outerJoins = setOf(baseView.name)
            // A derived-table base view takes its name from the view it is based on, rendered
            // recursively; if that view cannot be loaded, the base view's own name is used.
            val result = if (baseView.isDerivedTable) {
                it.loadAndRequireTable(baseView.basedOnViewName)?.sqlTableName() ?: baseView.name
            } else {
                it.preprocessAndRender(
                    sqlTableName = baseView.sqlTableName,
                    viewName = baseView.name,
                    location = baseView.fileAndLineNum,
                ).mainResult
            }
            // Either way the result is given the dialect's alias syntax using the base view name.
            htDialect.sqlTableAlias(
                result,
                baseView.name,
            )
        }
    }

    // A field defined under the same name as an alias wins over the field, with a warning
    fun resolvedMaybeAliasedFieldName(
        fieldName: String,
        errorCollector: LookmlErrorCollector,
    ): String? {
        // When fieldName is both a field and an alias key, the alias target is returned and an
        // issue is raised at that target's location. For example, a field "rev" that is also
        // aliased to "revenue" yields "revenue" plus a warning. A name that is not a field returns
        // the alias lookup, which is null when neither exists.
        val aliased = aliasMap[fieldName]
        return if (fieldMap.containsKey(fieldName)) {
            if (aliased != null) {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.FIELD_NAME_SHADOWS_ALIAS,
                    lookupField(aliased).fileAndLineNum,
                    listOf(fieldName, aliased, aliased, fieldName),
                )
                aliased
            } else {
                fieldName
            }
        } else {
            aliased
        }
    }

    /**
     * A join's parents are its required joins, or the base view when it declares none.
     */
    private fun joinNamesRequiredOrBaseView(aJoin: ActiveJoin): List<String> =
        if (aJoin.requiredJoins.isNotEmpty()) {
            aJoin.requiredJoins.map { it.name }
        } else {
            listOf(baseView.name)
        }

    // Returns the joins whose rows are not fanned out by the active joins; empty when everything fans out
    private fun computeJoinFanouts(activeJoins: List<ActiveJoin>): Set<String> {
        class JoinMapping(
            val one: MutableSet<String> = mutableSetOf(),
            val many: MutableSet<String> = mutableSetOf(),
        )

        // The "one" set of a join holds the joins that have one row per row of it, and its "many"
        // set holds those that have many rows per row of it. Walking "many" edges therefore leads
        // to the finest-grained table.
        var everythingFannedOut = false
        val joinDirectionMapping = LinkedHashMap<String, JoinMapping>()
        val oneToOnesMapped = LinkedHashMap<String, List<String>>()
        val mappedToOneToOnes = LinkedHashMap<String, MutableList<String>>()
        for (aJoin in activeJoins) {
            when (aJoin.relationship) {
                // One many_to_many join stops the scan early; the flag makes the walk below return
                // at once, so the result is empty.
                LookmlObjectTypes.JoinRelationship.MANY_TO_MANY -> {
                    everythingFannedOut = true
                    break
                }
                LookmlObjectTypes.JoinRelationship.ONE_TO_ONE -> {
                    // Parents that are themselves one_to_one joins are replaced by what they were
                    // mapped to, so chains collapse onto a real node. This only works if
                    // activeJoins lists a parent before its one_to_one child.
                    val mappedJoins = joinNamesRequiredOrBaseView(aJoin).flatMap { rj ->
                        oneToOnesMapped.getOrDefault(rj, listOf(rj))
                    }
                    oneToOnesMapped[aJoin.join.name] = mappedJoins
                    mappedJoins.forEach { rj ->
                        mappedToOneToOnes.getOrPut(rj) { ArrayList() }.add(aJoin.join.name)
                    }
                }
                LookmlObjectTypes.JoinRelationship.MANY_TO_ONE -> {
                    for (parentJoinName in joinNamesRequiredOrBaseView(aJoin)) {
                        oneToOnesMapped.getOrDefault(parentJoinName, listOf(parentJoinName)).forEach { mappedParent ->
                            joinDirectionMapping.getOrPut(mappedParent) { JoinMapping() }.one.add(aJoin.join.name)
                            joinDirectionMapping.getOrPut(aJoin.join.name) { JoinMapping() }.many.add(mappedParent)
                        }
                    }
                }
                LookmlObjectTypes.JoinRelationship.ONE_TO_MANY -> {
                    for (parentJoinName in joinNamesRequiredOrBaseView(aJoin)) {
                        oneToOnesMapped.getOrDefault(parentJoinName, listOf(parentJoinName)).forEach { mappedParent ->
                            joinDirectionMapping.getOrPut(mappedParent) { JoinMapping() }.many.add(aJoin.join.name)
                            joinDirectionMapping.getOrPut(aJoin.join.name) { JoinMapping() }.one.add(mappedParent)
                        }
                    }
                }
                else -> {}
            }
        }
        // Walks start from nodes with nothing on their one side.
        val oneDirectionLeaves = joinDirectionMapping.filter { (_, mapping) -> mapping.one.isEmpty() }.keys
        var foundRoot: String? = null

        // Walks towards the many side; reaching two different roots means the result fans out
        fun manyTreeRootFinder(jName: String, visited: Set<String> = emptySet()) {
            if (everythingFannedOut || jName in visited) return
            val manySide = joinDirectionMapping[jName]?.many.orEmpty()
            // A node with no many side is a root. With base orders plus items and payments, both
            // one_to_many, the walk reaches items and then payments, so two roots mean everything
            // fans out.
            if (manySide.isEmpty()) {
                when (foundRoot) {
                    null -> foundRoot = jName
                    jName -> Unit
                    else -> everythingFannedOut = true
                }
            } else {
                // The visited set stops cycles; a cycle with no leaf finds no root, which leaves
                // the base view as the root.
                manySide.forEach { manyTreeRootFinder(it, visited + jName) }
            }
        }

        oneDirectionLeaves.forEach { jName -> manyTreeRootFinder(jName) }
        if (everythingFannedOut) {
            return emptySet()
        }
        // With no one-to-many or many-to-one joins, no root is found and the base view is taken as
        // the grain. For base orders with users many_to_one, the walk goes from users to orders,
        // so the result is {orders} plus any one_to_one joins mapped onto orders.
        val finalRoot = foundRoot ?: baseView.name
        val inOneToOneRelationshipWithRoot = mappedToOneToOnes.getOrDefault(finalRoot, ArrayList())
        inOneToOneRelationshipWithRoot.add(finalRoot)
        return inOneToOneRelationshipWithRoot.toSet()
    }

    /**
     * Set references are looked up by qualified set name in the explore's sets; an unknown set
     * expands to nothing.
     */
    fun expandFieldList(fieldList: List<String>, viewScope: String? = baseView.name): List<String> =
        FieldSetBuilder.computeSetWith(fieldList, viewScope, aliasedViewMap) { qualifiedSetName: String ->
            setMap[qualifiedSetName]?.fieldList ?: emptyList()
        }

    fun singleTableExplore(viewName: String, bypassSafetyCheck: Boolean = false): Explore {
        val view: LookmlView?
        val join: LookmlJoin?
        if (viewName == baseView.name) {
            view = baseView
            join = null
        } else {
            // Views other than the base are looked up by join name, so viewName must be the join's
            // name.
            join = joinMap[viewName]
            view = join?.view
        }
        if (view != null) {
            if (!bypassSafetyCheck) {
                if (accessFilters.isNotEmpty() || sqlAlwaysWhere != null) {
                    throw CannotGetSingleTableExplore("Should never ask for a single view explore on an explore with access filters or sql_always_where (could reveal sensitive data)")
                }
            }
            val containingExplore = this
            // The new explore treats the chosen view as its base, keeps only that join's field
            // include/exclude list as its override (null for the base view), and shares this
            // explore's model, aggregate tables, errors and properties.
            return LookmlExplore(
                viewName,
                devMode,
                model,
                view,
                emptyList(),
                join?.fieldsIncludeExcludeList,
                aggregateTableNames = aggregateTableNames,
                exploreDefErrors = exploreDefErrors,
                fileAndLineNum = view.fileAndLineNum,
                exploreProperties = object : ExploreProperties by containingExplore {},
            )
        }
        throw AssertionError("Caller should never ask for a DNE view, should only use verified existing fields to compute the view")
    }

    /**
     * True when sql_always_where, access filters or always_join restricts the explore.
     */
    fun forcesFullSuggestions(): Boolean =
        sqlAlwaysWhere != null || accessFilters.isNotEmpty() || alwaysJoin.isNotEmpty()
}
