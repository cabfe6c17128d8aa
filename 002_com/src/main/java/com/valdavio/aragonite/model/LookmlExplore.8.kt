package com.valdavio.aragonite.model

import com.valdavio.aragonite.Aragonite
import com.valdavio.aragonite.interfaces.DerivedTable
import com.valdavio.aragonite.interfaces.Explore
import com.valdavio.aragonite.interfaces.ExploreProperties
import com.valdavio.aragonite.interfaces.FieldFromView
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.Model
import com.valdavio.aragonite.prepare.ExploreSqlGenerationHelper
import com.valdavio.dialects.HTDialect
import com.valdavio.lookml_common.LookmlObjectTypes

/**
 * An explore over one base view and its joins. Its field map keeps only the fields chosen by the
 * include/exclude list, plus the helper fields those fields need.
 */
class LookmlExplore(
        override val name: String,
        override val devMode: Boolean,
        override val model: Model,
        viewThatIsBase: LookmlView,
        val joins: List<LookmlJoin> = emptyList(),
        fieldsIncludeExcludeList: List<String>? = null,
        val lookmlQueries: Map<String, LookmlQuery> = emptyMap(),
        private val aggregateTableNames: List<String> = emptyList(),
        exploreDefErrors: LookmlErrorCollector.UpstreamLookmlErrors,
        override val exploreFileAndLineNumber: LookmlErrorCollector.FileAndLineNumber,
        overrideBaseViewName: String? = null,
        symmetricAggregatesLookmlDeclaration: Boolean? = null,
        exploreProperties: ExploreProperties
) : Explore, ExploreProperties by exploreProperties {
    val htDialect: HTDialect = model.htDialect
    val dbTimezone = model.dbTimezone
    val declaredQueryTimezone = model.queryTimezone
    /**
     * An explicit LookML declaration takes precedence over the dialect's default, including an
     * explicit false.
     */
    private val supportsSymmetricAggregates: Boolean =
            symmetricAggregatesLookmlDeclaration
                    ?: htDialect.supportsSymmetricAggregates()

    private val errorsFromModel: LookmlErrorCollector.UpstreamLookmlErrors = model.modelDefinitionErrors()
    val exploreDefErrors: LookmlErrorCollector.UpstreamLookmlErrors

    val joinMap = joins.associateBy { it.name }
    /**
     * The base view is re-aliased under overrideBaseViewName, or else the explore name. The
     * explore's own sqlTableName, when set, replaces the view's.
     */
    val baseView: LookmlView =
            object : LookmlView(
                    overrideBaseViewName ?: name,
                    viewThatIsBase.fieldMapForAlias(overrideBaseViewName ?: name, viewLabel),
                    sqlTableName ?: viewThatIsBase.sqlTableName,
                    viewThatIsBase.isDerivedTable,
                    viewThatIsBase.fileAndLineNum,
                    viewThatIsBase.declaredLabel,
                    viewThatIsBase.sets,
                    viewThatIsBase.definitionErrors,
                    viewThatIsBase.suggestionsDisabled,
                    viewThatIsBase.requiredAccessGrants
            ) {}

    val sqlGenerationHelper =
            ExploreSqlGenerationHelper(
                    this,
                    dbTimezone,
                    model.weekStartOffset,
                    model.fiscalMonthOffset,
                    caseSensitive
            )

    override val viewName = baseView.name

    /**
     * Map plus lets the right side win, so the base view replaces any join sharing its alias.
     */
    val aliasedViewMap: Map<String, Aragonite.ViewLike> = joinMap + (baseView.name to baseView)
    val fieldsIncluded: List<String>
    val setMap: Map<String, FieldSet>

    private val fieldMapAll: Map<String, LookmlField>
    val fieldMap: Map<String, LookmlField>

    init {
        // Base view fields plus the fields of every join
        val fMap = baseView.fieldMap.toMutableMap()
        // Join fields overwrite base or earlier join fields with the same key.
        joins.forEach { fMap.putAll(it.fieldMap) }
        // Compute all the sets in the explore
        val sBuilder = FieldSetBuilder(aliasedViewMap)
        joinMap.forEach { (alias, join) -> sBuilder.addSetsFromView(alias, join.view) }
        sBuilder.addSetsFromView(baseView.name, baseView)
        val (computedList, sm) = sBuilder.buildSetsAndComputeFields(baseView.name, fieldsIncludeExcludeList)

        val includedFieldSet = computedList.toSet()
        // Build the final field to include list
        val fieldsHiddenBecauseOfInternalCreation = LinkedHashSet<String>()
        // Joins without a primary key whose relationship is neither one_to_one
        // nor one_to_many; their symmetric-aggregate fields are left out.
        val dropSymAggsFromJoins = joinMap.entries
                .mapNotNull { (alias, j) ->
                    alias.takeIf {
                        // A missing primary key with a one_to_one or one_to_many relationship does
                        // not cause a drop.
                        j.primaryKey == null &&
                                j.relationship != LookmlObjectTypes.JoinRelationship.ONE_TO_ONE &&
                                j.relationship != LookmlObjectTypes.JoinRelationship.ONE_TO_MANY
                    }
                }
                .toList()

        // Names not present in fMap are dropped. A name can occur more than once here, and
        // fieldMap keeps one entry per name.
        fieldsIncluded = computedList.flatMap { fieldName ->
            fMap[fieldName]?.let { field ->
                val fieldsRequiredToFakeInclude = setOfNotNull(
                    field.internallyCreatedField,
                    field.orderByField
                )

                // No symmetric aggregate is possible for this field's join, so drop it.
                if (field.type.symAggEquivalentType != null &&
                        field.sqlDistinctKey == null &&
                        dropSymAggsFromJoins.contains(field.viewName)) {
                    emptyList()
                } else {
                    // A helper field is hidden only if the include list did not select it
                    // directly.
                    fieldsRequiredToFakeInclude.forEach { hiddenField ->
                        if (!includedFieldSet.contains(hiddenField)) {
                            fieldsHiddenBecauseOfInternalCreation.add(hiddenField)
                        }
                    }
                    // Helpers absent from fMap are skipped, so getValue below cannot fail on them.
                    listOf(field.name) + fieldsRequiredToFakeInclude.filter {
                        fMap.containsKey(it)
                    }
                }
            } ?: emptyList()
        }

        setMap = sm

        fieldMap = fieldsIncluded.map { name ->
            val originalField = fMap.getValue(name)
            // For example, a field whose orderByField was excluded still brings that field in, but
            // as a hidden copy.
            name to if (fieldsHiddenBecauseOfInternalCreation.contains(name)) {
                originalField.copy(hidden = true)
            } else {
                originalField
            }
        }.toMap()

        // Excluded fields stay reachable through fieldMapAll, and included ones resolve to their
        // possibly hidden copies.
        fMap.putAll(fieldMap)
        fieldMapAll = fMap

        this.exploreDefErrors = exploreDefErrors.toCollector().apply {
            // cancel_grouping fields must be among the included fields, not merely defined.
            cancelGroupingFields.forEach { f ->
                if (!fieldMap.containsKey(f)) {
                    addIssueFromTemplate(
                            LookmlErrorTemplate.UNKNOWN_CANCEL_GROUPING_FIELD,
                            exploreFileAndLineNumber,
                            listOf(f)
                    )
                }
            }
        }.toUpstreamErrors()
    }

    // Qualified field aliases mapped to the names of the fields they stand for
    val aliasMap: Map<String, String> by lazy {
        // If two fields declare the same qualified alias, the later entry in fieldMap wins.
        val aMap = mutableMapOf<String, String>()
        fieldMap.forEach { (name, field) ->
            field.aliases?.forEach { alias ->
                aMap[qualifiedName(alias, field.viewName)] = name
            }
        }
        aMap
    }

    override fun getField(fieldName: String, allowExcluded: Boolean): FieldFromView? =
            if (allowExcluded) {
                // An alias match wins over a field of the same name.
                fieldMapAll[aliasMap.getOrDefault(fieldName, fieldName)]
            } else {
                fieldMap[aliasMap.getOrDefault(fieldName, fieldName)]
            }

    /**
     * Throws NullPointerException when the field is unknown or excluded.
     */
    override fun lookupField(fieldName: String, allowExcluded: Boolean): FieldFromView =
            getField(fieldName, allowExcluded)!!

    fun validateAlwaysFilter(alwaysFilterField: String, errorCollector: LookmlErrorCollector): Boolean = when {
        // The unknown check runs first, so the inaccessible error only reports fields that exist
        // but are excluded.
        getField(alwaysFilterField, true) == null -> {
            errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.ALWAYS_FILTER_UNKNOWN_FIELD,
                    exploreFileAndLineNumber,
                    listOf(alwaysFilterField)
            )
            false
        }

        getField(alwaysFilterField) == null -> {
            errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.ALWAYS_FILTER_INACCESSIBLE_FIELD,
                    exploreFileAndLineNumber,
                    listOf(alwaysFilterField, name)
            )
            false
        }

        else -> true
    }

    private fun addErrorsFromDts(
            derivedTables: Collection<DerivedTable>,
            checkedDts: MutableSet<String>,
            errorCollector: LookmlErrorCollector
    ) {
        derivedTables.forEach { dt ->
            if (checkedDts.add(dt.name)) {
                errorCollector.mergeUpstreamErrors(dt.definitionErrors())
                addErrorsFromDts(dt.dependsOnDerivedTables(), checkedDts, errorCollector)
            }
        }
    }
}
