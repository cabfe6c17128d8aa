/*
 * Holds the parameters of one query against a LookML explore and derives settings from them: a
 * default sort order, the effective row limit, the subtotal field sets, and the fields that Liquid
 * templates in the selected fields depend on. Several lateinit and Delegates.notNull properties
 * must be assigned before the methods that read them are called, or the read throws. These include
 * explore, internalParams, errorCollector, provisionallyGroupedFields,
 * invisibleRequiredFieldsToRequiringField and pivotInSql. Field lookups all go through getField,
 * which resolves names with internalParams in the context of this explore.
 */
package com.valdavio.aragonite.prepare

import com.valdavio.aragonite.Aragonite
import com.valdavio.aragonite.interfaces.Field
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.QueryInternalParameters
import com.valdavio.aragonite.interfaces.QueryParams
import com.valdavio.aragonite.model.LookmlExplore
import com.valdavio.aragonite.model.LookmlField
import com.valdavio.aragonite.model.LookmlView
import com.valdavio.dialects.HTDialect
import com.valdavio.liquid.LiquidParseException
import com.valdavio.liquid.LiquidTemplate
import com.valdavio.liquid.LiquidTemplate.Reference.StaticReference
import com.valdavio.lookml_common.LookmlFieldBaseType
import com.valdavio.lookml_common.LookmlFieldType
import kotlin.properties.Delegates

class SmartQueryParams : QueryParams {

    private lateinit var explore: LookmlExplore
    internal lateinit var internalParams: QueryInternalParameters
    private lateinit var errorCollector: LookmlErrorCollector

    /**
     * filterDefs is computed by this Lazy on its first read and cached after that; reading
     * filterDefs before this delegate is assigned throws.
     */
    private lateinit var filterDefsDelegate: Lazy<Map<String, HTDialect.FilterParseResult>>
    val filterDefs: Map<String, HTDialect.FilterParseResult>
        get() = filterDefsDelegate.value

    private lateinit var provisionallyGroupedFields: List<String>
    /**
     * Tries four rules in order and returns at the first one that applies. First, the first
     * visible grouped datetime field, descending. Second, the first tier field, ascending. Third,
     * the first non-turtle aggregate, descending, but only when visible grouped fields exist.
     * Fourth, the first visible grouped field, ascending. Otherwise it returns an empty list.
     * Example: for grouped fields [orders.created, orders.status] where created is a datetime, the
     * result is [Sort(orders.created, descending)].
     */
    private fun computeDefaultSorts(
        groupedFields: List<String>,
        aggregateFields: List<String>,
        pivotFields: List<String>,
    ): List<Sort> {
        // Drops names that appear as keys of invisibleRequiredFieldsToRequiringField, and drops
        // names that getField cannot resolve.
        val groupedVisibleFields =
            groupedFields.filterNot(invisibleRequiredFieldsToRequiringField::containsKey)
                .mapNotNull(::getField)
        val groupedVisiblePivotFields =
            pivotFields.filterNot(invisibleRequiredFieldsToRequiringField::containsKey)
                .mapNotNull(::getField)
        /**
         * If pivotting: grouped fields are just invisible dependencies in addition to pivots
         */
        val groupVisibleFieldDefs =
            if (groupedFields.isNotEmpty()) groupedVisibleFields else groupedVisiblePivotFields

        // First try: sort by first datetime field:
        groupVisibleFieldDefs.firstOrNull { it.type.baseType == LookmlFieldBaseType.DATETIME }
            ?.let {
                // Uses the name from resolveSortField when it returns one, otherwise the field's
                // own name.
                return listOf(
                    Sort(
                        resolveSortField(it.name) ?: it.name,
                        /* isDescending = */ true
                    )
                )
            }

        // Second try: sort by first tier field
        groupVisibleFieldDefs.firstOrNull { it.type == LookmlFieldType.TIER }?.let {
            return listOf(
                Sort(
                    resolveSortField(it.name) ?: it.name,
                    /* isDescending = */ false
                )
            )
        }

        // Third try: sort by first aggregate field if aggregating, do not sort on turtles.
        aggregateFields.filterNot(invisibleRequiredFieldsToRequiringField::containsKey)
            .firstOrNull { getField(it)!!.type != LookmlFieldType.TURTLE_LOOK }?.let {
                // With no visible grouped fields this branch returns nothing, so control falls
                // through to the fourth rule. getField must resolve every aggregate name it
                // checks, or the !! throws.
                if (groupedVisibleFields.isNotEmpty()) {
                    return listOf(Sort(it, /* isDescending = */ true, 0))
                }
            }

        // 4th try: sort by the first dimension
        return groupVisibleFieldDefs.firstOrNull()?.let {
            listOf(
                Sort(
                    resolveSortField(it.name) ?: it.name,
                    /* isDescending = */ false
                )
            )
        } ?: emptyList()
    }

    lateinit var invisibleRequiredFieldsToRequiringField: Map<String, String>
    /**
     * The checks run in order. With pivots and no grouped fields, columnLimit applies and -1 gives
     * null. Otherwise a limit of -1, or pivotInSql when forPivot is false, gives null. Subtotals
     * let the dialect adjust the limit. Otherwise the limit is returned unchanged, for example 500
     * stays 500.
     */
    fun resolvedLimit(forPivot: Boolean = false): Int? {
        return if (pivots.isNotEmpty() && provisionallyGroupedFields.isEmpty()) {
            /**
             * If we have pivots and no dimensions,
             * may limit by columns
             */
            if (columnLimit == -1) null else columnLimit
        } else if (limit.let { it == -1 || (pivotInSql && !forPivot) }) {
            null
        } else if (subtotals.isNotEmpty()) {
            // Calls subtotalFieldSets with includeAll false, so it can be null; null is replaced
            // with an empty list before the dialect call.
            val subtotalsToCheckLimit =
                subtotalFieldSets() ?: emptyList()

            explore.htDialect.augmentLimitForSubtotals(
                limit = limit,
                subtotals = subtotalsToCheckLimit,
                hasPivots = pivots.isNotEmpty()
            )
        } else {
            limit
        }
    }

    private lateinit var provisionallyGroupedFieldsDefs: List<LookmlField>

    /**
     * This is the backing store read by subtotalFieldSets(); null and an empty list are treated
     * the same there.
     */
    private var subtotalFieldSets: List<List<String>>? = null

    lateinit var subtotals: List<String>

    /**
     * Delegates.notNull throws IllegalStateException if read before assignment.
     */
    internal var isAmplifiedPivot: Boolean by Delegates.notNull()
    internal var hasAdditionalLimitingFilters: Boolean by Delegates.notNull()

    private var blockIdx: Int by Delegates.notNull()
    private val tableCalcTriggerFields = mutableSetOf<String>()

    private var pivotInSql: Boolean by Delegates.notNull()

    fun getField(name: String, qualifyIfUnqualified: Boolean = false): Field? {
        return internalParams.getField(name, explore, qualifyIfUnqualified)
    }

    /**
     * Amplified pivots take their sets from internalParams. Otherwise the stored sets are used
     * when non-empty. If they are empty and includeAll is true, each grouped field becomes its own
     * set, so [a.x, a.y] gives [[a.x], [a.y]]. Otherwise the result is null.
     */
    fun subtotalFieldSets(includeAll: Boolean = false): List<List<String>>? {
        return if (isAmplifiedPivot) {
            internalParams.amplifiedRequestedPivots
        } else {
            subtotalFieldSets?.takeIf(List<*>::isNotEmpty)
                ?: if (includeAll) provisionallyGroupedFields.map(::listOf) else null
        }
    }

    /**
     * Keys fields by name from the explore's measures, every dimension group, and the measures of
     * included views. On a duplicate name the later put wins, so an included view's measure
     * replaces an earlier entry.
     */
    private inner class AggregateFieldMap(explore: LookmlExplore) : HashMap<String, LookmlField>() {
        init {
            explore.measures.asSequence()
                .plus(explore.dimensionGroups.values.asSequence())
                .plus(
                    explore.includedViews.values.asSequence()
                        .flatMap(LookmlView::measures)
                )
                .forEach { put(it.name, it) }
        }
    }

    /**
     * Builds the grouped counterpart of AggregateFieldMap: plain dimensions, only the TIME and
     * DURATION dimension groups, and the dimensions of included views, with the same rule that a
     * later duplicate name wins.
     */
    private inner class GroupedFieldMap(explore: LookmlExplore) : HashMap<String, LookmlField>() {
        init {
            explore.dimensions.asSequence()
                .plus(
                    explore.dimensionGroups.values.asSequence()
                        .filter {
                            it.type == LookmlFieldType.TIME || it.type == LookmlFieldType.DURATION
                        }
                )
                .plus(
                    explore.includedViews.values.asSequence()
                        .flatMap(LookmlView::dimensions)
                )
                .forEach { put(it.name, it) }
        }
    }

    internal var generatedFilters: List<String> = emptyList()

    /**
     * Select names not found in explore.fieldMap are skipped. For each field that is found, the
     * dependencies from all its runtime Liquid strings are merged into one set, keyed by the
     * field's own name; if two keys collide, toMap keeps the last.
     */
    private fun computeLiquidFieldDependencies(selectFields: Collection<String>): Map<String, Set<String>> {
        return selectFields.mapNotNull { selectFieldName ->
            explore.fieldMap.get(selectFieldName)?.let { requestingField ->
                (requestingField)
                    .runtimeLiquidTemplates(internalParams, errorCollector).asSequence()
                    .flatMap {
                        computeLiquidDependenciesFromString(it, requestingField)
                    }
                    .toSet()
                    .let {
                        requestingField.name to it
                    }
            }
        }
            .toMap()
    }

    /**
     * Returns the names of other existing fields that the Liquid in strToRender references. A
     * field referencing itself is never included.
     */
    private fun computeLiquidDependenciesFromString(
        strToRender: String?,
        lookmlField: LookmlField
    ): Set<String> {

        val requiredFields = mutableSetOf<String>()
        val excludedLiquidReferencedFields = mutableSetOf<String>()

        /**
         * No need to parse for extra symbols if [Aragonite.LIQUID_REGEX] does not match
         */
        if (strToRender == null || !Aragonite.LIQUID_REGEX.containsMatchIn(strToRender)) {
            // Strings with no Liquid markup are not parsed at all, so the result is empty.
            return requiredFields
        }
        val template = try {
            LiquidTemplate(
                strToRender,
                additionalComputeLiquidDependencyFilters,
                additionalComputeLiquidDependencyTags
            )
        } catch (e: LiquidParseException) {
            // A parse failure is reported against the field's file and line, and the string then
            // contributes no dependencies.
            errorCollector.error(
                "Liquid Syntax Error: (?)",
                lookmlField.fileAndLineNum,
                (e.message ?: strToRender).let(::listOf)
            )
            return emptySet()
        }

        // A reference whose property is in COMPUTE_DEPENDENCY_PROPERTY_EXCLUSIONS is not returned.
        // If that property is also in COMPUTE_REQUIRED_FIELD_EXCLUSIONS, the name is recorded, and
        // later references to it in this template are also dropped.
        val checkForExcludedFields =
            { maybeQualifiedName: String, refIdentifier: String? ->
                if (refIdentifier != null && refIdentifier in COMPUTE_DEPENDENCY_PROPERTY_EXCLUSIONS) {
                    if (refIdentifier in COMPUTE_REQUIRED_FIELD_EXCLUSIONS) {
                        excludedLiquidReferencedFields.add(maybeQualifiedName)
                    }
                    null
                } else {
                    maybeQualifiedName.takeIf { it !in excludedLiquidReferencedFields }
                }
            }

        // Results are collected into the mutable set, so duplicate references count once.
        template.references.mapNotNull {
            if (it.identifier in COMPUTE_DEPENDENCY_COLLECTION_EXCLUSIONS) {
                null
            }
            else {
                val maybeFName =
                    LookmlExplore.qualifiedName(
                        it.identifier,
                        lookmlField.viewName
                    )
                // The first static element of the reference chain, when present, is tried as a
                // field name qualified by the reference identifier. In that case the second chain
                // element is the property checked for exclusion.
                val firstRef =
                    it.chain.firstOrNull() as? StaticReference
                val firstRefIdentifier = firstRef?.identifier as? String
                val secondRefIdentifier =
                    if (it.chain.size > 1) {
                        (it.chain[1] as? StaticReference)?.identifier as? String
                    } else null
                if (firstRefIdentifier != null) {
                    LookmlExplore.qualifiedName(
                        firstRefIdentifier,
                        it.identifier
                    ).let {
                        // Returns from the lambda only when the two-part name resolves to another
                        // field. Otherwise control falls back to qualifying the identifier with
                        // the field's own view.
                        if (getField(it) != null && it != lookmlField.name) {
                            return@mapNotNull checkForExcludedFields(it, secondRefIdentifier)
                        }
                    }
                }
                if (getField(maybeFName) != null && maybeFName != lookmlField.name) {
                    checkForExcludedFields(maybeFName, firstRefIdentifier)
                } else null
            }
        }.toCollection(requiredFields)

        return requiredFields
    }
}
