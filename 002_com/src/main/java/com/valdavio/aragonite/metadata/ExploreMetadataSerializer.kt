/*
 * Turns one explore into ExploreMetadata: explore-level labels, filters, access filters, sets and
 * index fields, plus per-field ExploreFieldMetadata grouped into dimensions, measures, parameters
 * and filters. Fields whose required access grants fail for the supplied user attributes are left
 * out of the field lists and the sets. State computed lazily once per instance (chosen locale,
 * inaccessible field names, join outerness) is shared by serialize and exploreField. All label
 * rendering goes through one error collector and the chosen locale. Fields can only be serialized
 * for a LookmlExplore, while metadataForDynamicField builds metadata from a field's type alone.
 */
package com.valdavio.aragonite.metadata

import com.valdavio.aragonite.interfaces.Explore
import com.valdavio.aragonite.interfaces.Field
import com.valdavio.aragonite.interfaces.LiquidHandler
import com.valdavio.aragonite.interfaces.LiquidRenderableString
import com.valdavio.aragonite.interfaces.MapLayer
import com.valdavio.aragonite.interfaces.QueryInternalParameters
import com.valdavio.aragonite.interfaces.QueryParams
import com.valdavio.aragonite.model.LookmlErrorCollectorImpl
import com.valdavio.aragonite.model.LookmlExplore
import com.valdavio.aragonite.model.LookmlExplore.Companion.qualifiedName
import com.valdavio.aragonite.model.LookmlField
import com.valdavio.lookml_common.LookmlFieldBaseType
import com.valdavio.lookml_common.LookmlFieldType
import com.valdavio.lookml_common.LookmlObjectTypes.JoinRelationship
import com.valdavio.lookml_common.LookmlUtils.lookerTitleize

import java.io.File
import java.net.URLEncoder

import kotlin.jvm.JvmStatic

/**
 * One instance serves one explore and one user's attributes; excludeInternallyCreatedFields, true
 * by default, drops fields whose names another field lists as its internallyCreatedField.
 */
class ExploreMetadataSerializer(
    val explore: Explore,
    val userAttributeMap: Map<String, QueryInternalParameters.UserAttributeInfo>,
    val queryParams: QueryParams? = null,
    private val excludeInternallyCreatedFields: Boolean = true,
) {

    /**
     * Shared by every renderString and renderLiquidString call below, so render problems from all
     * labels and descriptions accumulate in this one collector.
     */
    private val errorCollector = LookmlErrorCollectorImpl()

    /**
     * The "locale" user attribute is kept when the model has no localizer or the localizer accepts
     * it; otherwise the localizer's default is used. Example: attribute "xx" rejected by the
     * localizer gives defaultLocale(). With no localizer the attribute passes unchecked and may be
     * null.
     */
    private val locale: String? by lazy {
        val specifiedLocale = userAttributeMap["locale"]?.value
        val localizer = explore.model.localizer
        if (localizer != null && (specifiedLocale == null || !localizer.validLocale(specifiedLocale))) {
            localizer.defaultLocale()
        } else {
            specifiedLocale
        }
    }

    /**
     * Index 0 is "monday", so offset 6 gives "sunday"; an offset outside 0..6 throws
     * IndexOutOfBoundsException while the serializer is being constructed.
     */
    private val weekStartDay: String = daysOfWeek[explore.model.weekStartOffset]

    /**
     * A field counts as inaccessible only if it is a LookmlField with non-null grants that
     * isAccessible rejects. Only the sets use this; exploreFields repeats the grant check itself.
     */
    private val inaccessibleFieldNames: Set<String> by lazy {
        buildSet {
            explore.allFields(true).forEach { field ->
                val requiredAccessGrants = (field as? LookmlField)?.requiredAccessGrants
                if (requiredAccessGrants != null &&
                    !explore.model.isAccessible(requiredAccessGrants, userAttributeMap)
                ) {
                    add(field.name)
                }
            }
        }
    }

    /**
     * True means a field from that join keeps its declared type: one_to_one and one_to_many joins,
     * joins that are not valid real joins, and the base view. A many_to_one join maps to false, so
     * exploreField switches its fields to the symmetric-aggregate equivalent type.
     */
    private val joinsToMaybeOuterness: Map<String, Boolean> by lazy {
        if (explore is LookmlExplore) {
            (explore.joins
                .map { it.name to (it.relationship == JoinRelationship.ONE_TO_ONE
                        || it.relationship == JoinRelationship.ONE_TO_MANY
                        || !it.declarationIsValidRealJoin())
                }
                .toMap()
                    + (explore.baseView.name to true))
        } else {
            // With no entries, every view falls back to false in exploreField.
            return@lazy emptyMap()
        }
    }

    /**
     * Renders labels and descriptions against this serializer's explore, user attributes and
     * query params, building the renderer on first use.
     */
    private val liquidRenderer: LiquidHandler = LiquidRenderer(this)

    /**
     * Explore-level result returned by serialize.
     */
    data class ExploreMetadata(
        val id: String,
        val name: String,
        val description: String?,
        val label: String,
        val fields: Map<String, List<ExploreFieldMetadata>>,
        val sets: Map<String, List<String>>,
        val aliases: Map<String, String>,
        val alwaysFilter: Map<String, String>,
        val conditionallyFilter: Map<String, String>,
        val accessFilters: List<Map<String, Any?>>,
        val indexFields: List<String>,
        val tags: List<String>,
        val groupLabel: String,
        val modelName: String,
        val turtleLooks: List<TurtleLook>,
        val hidden: Boolean,
    )

    /**
     * Per-field result produced both by exploreField and by metadataForDynamicField.
     */
    data class ExploreFieldMetadata(
        val align: String,
        val canFilter: Boolean,
        val category: String,
        val defaultFilterValue: String?,
        val description: String?,
        val dimensionGroup: String?,
        val enumerations: List<Map<String, Any?>>?,
        val error: String?,
        val fieldGroupLabel: String?,
        val fieldGroupVariant: String?,
        val fillStyle: String?,
        val fiscalMonthOffset: Int,
        val hasAllowedValues: Boolean,
        val hidden: Boolean,
        val isFilter: Boolean,
        val isFiscal: Boolean,
        val isNumeric: Boolean,
        val isTimeframe: Boolean,
        val canTimeFilter: Boolean,
        val timeInterval: LookmlFieldType.IntervalWithCount?,
        val label: String?,
        val labelFromParameter: String?,
        val labelShort: String,
        val lookmlLink: String?,
        val mapLayer: MapLayer?,
        val measure: Boolean,
        val name: String,
        val strictValueFormat: Boolean,
        val parameter: Boolean,
        val primaryKey: Boolean,
        val projectName: String?,
        val requiresRefreshOnSort: Boolean,
        val scope: String,
        val sortable: Boolean,
        val sourceFile: String?,
        val sourceFilePath: String?,
        val sqlDocumentation: String?,
        val sqlCase: List<Map<String, String?>>?,
        val filters: Map<String, String>?,
        val suggestDimension: String?,
        val suggestExplore: String?,
        val suggestable: Boolean,
        val suggestions: List<String>?,
        val tags: List<String>,
        val type: String,
        val userAttributeFilterTypes: Collection<String>,
        val valueFormat: String?,
        val view: String,
        val viewLabel: String?,
        val dynamic: Boolean,
        val weekStartDay: String
    )

    /**
     * Carries no data; serialize always emits an empty turtleLooks list.
     */
    class TurtleLook

    /**
     * With includeFields false, fields is a plain empty map rather than the four empty category
     * lists that exploreFields returns.
     */
    fun serialize(includeFields: Boolean = true): ExploreMetadata {
        // Index fields are the unless fields followed by the condition filter keys, both qualified
        // against the explore's view name; distinct keeps the first occurrence, so a name in both
        // lists appears once, in its unless position.
        val unlessFields = explore.conditionallyFilter?.unlessFields
            ?.map { qualifiedName(it, explore.viewName) }
            .orEmpty()
        val conditionFilterFields =
            explore.conditionallyFilter?.filterMap?.keys?.map { qualifiedName(it, explore.viewName) }
        val indexFields = (unlessFields + conditionFilterFields.orEmpty()).distinct()
        // Falls back to the titleized explore name when there is no label or rendering yields
        // null.
        val label = explore.label?.renderString(locale, errorCollector, explore.exploreFileAndLineNumber)
            ?: lookerTitleize(explore.name)
        // Example: model "sales" and explore "orders" give "sales::orders".
        val id = "${explore.model.name}::${explore.name}"

        // groupLabel tries the explore's rendered group label, then the rendered model label, then
        // the model label's raw value, so a render returning null still leaves text.
        return ExploreMetadata(
            id = id,
            name = explore.name,
            label = label,
            description = explore.description?.renderString(
                locale,
                errorCollector,
                explore.exploreFileAndLineNumber
            ),
            fields = if (includeFields) exploreFields() else emptyMap(),
            sets = exploreSetMapSerialized(),
            aliases = (explore as? LookmlExplore)?.aliasMap.orEmpty(),
            alwaysFilter = explore.alwaysFilter.orEmpty(),
            conditionallyFilter = explore.conditionallyFilter?.filterMap.orEmpty(),
            accessFilters = explore.accessFilters.map {
                // Each access filter becomes a map with its field, user attribute name, and source
                // file and line under "__FILE" and "__LINE_NUM".
                mapOf(
                    "field" to it.field,
                    "user_attribute" to it.userAttributeName,
                    "__FILE" to it.fileAndLineNumber.file,
                    "__LINE_NUM" to it.fileAndLineNumber.lineNum,
                )
            },
            indexFields = indexFields,
            tags = explore.tags,
            groupLabel = explore.groupLabel
                ?.renderString(locale, errorCollector, explore.exploreFileAndLineNumber)
                ?: explore.model.label
                    .renderString(locale, errorCollector, explore.exploreFileAndLineNumber)
                ?: explore.model.label.rawValue(),
            modelName = explore.model.name,
            turtleLooks = emptyList(),
            hidden = explore.hidden,
        )
    }

    /**
     * Only a LookmlExplore has sets; every set loses inaccessible field names.
     */
    private fun exploreSetMapSerialized(): Map<String, List<String>> {
        val exploreLocal = explore
        // Other explores yield no sets at all, not even ALL_FIELDS.
        if (exploreLocal !is LookmlExplore) {
            return emptyMap()
        }
        // When a set's name matches an aliased view, the set lists every field of that view
        // instead of its declared fieldList.
        val setMap = exploreLocal.setMap.mapValues { (name, set) ->
            val viewForSetName = exploreLocal.aliasedViewMap[name]
            val fieldsInSet = viewForSetName?.fieldMap?.keys?.toList() ?: set.fieldList
            // List minus set removes every occurrence of each inaccessible name.
            fieldsInSet - inaccessibleFieldNames
        }.toMutableMap()
        // Added after the declared sets, so it replaces any declared set that has the same name.
        setMap["ALL_FIELDS"] =
            exploreLocal.allFields(true).map { it.name } - inaccessibleFieldNames

        return setMap
    }

    /**
     * Keeps accessible fields, optionally drops internally created ones, converts each with
     * exploreField, then groups and sorts them by category.
     */
    private fun exploreFields(): Map<String, List<ExploreFieldMetadata>> {
        // Keeps all four category keys in the result even when a category has no fields.
        val emptyMap: Map<String, List<ExploreFieldMetadata>> = mapOf(
            "dimensions" to emptyList(),
            "measures" to emptyList(),
            "parameters" to emptyList(),
            "filters" to emptyList(),
        )
        val exploreLocal = explore
        if (exploreLocal !is LookmlExplore) {
            // A non-LookmlExplore with any field throws AssertionError; one without fields returns
            // the four empty lists.
            if (explore.allFields().isNotEmpty()) {
                throw AssertionError("Cannot yet serialize the fields of a non-LookmlExplore")
            }
            return emptyMap
        }

        // The unchecked cast relies on a LookmlExplore's fields all being LookmlField; a different
        // element would fail only when it is accessed.
        @Suppress("UNCHECKED_CAST")
        val internallyCreatedFields = (explore.allFields() as Collection<LookmlField>)
            .mapNotNull { it.internallyCreatedField }
            .toHashSet()

        @Suppress("UNCHECKED_CAST")
        val accessibleExploreFields = (explore.allFields() as Collection<LookmlField>)
            .filter { field ->
                val requiredAccessGrants = field.requiredAccessGrants
                // A field with null grants is always kept; otherwise isAccessible decides from the
                // user attributes.
                requiredAccessGrants == null || explore.model.isAccessible(
                    requiredAccessGrants,
                    userAttributeMap
                )
            }

        val metadata = accessibleExploreFields
            .filter { !excludeInternallyCreatedFields || !internallyCreatedFields.contains(it.name) }
            .mapNotNull { field ->
                exploreField(field)
            }

        // category plus "s" yields the keys "dimensions", "measures", "parameters" and "filters";
        // within each key fields are sorted by full name.
        val serialized = metadata
            .groupBy { it.category + "s" }
            .mapValues { (_, fieldList) -> fieldList.sortedBy { it.name } }
        // Right-hand entries win, so populated groups replace their empty defaults.
        return emptyMap + serialized
    }

    /**
     * Builds one field's metadata, rendering labels through the liquid renderer and deciding the
     * effective type from the field's join.
     */
    fun exploreField(field: LookmlField): ExploreFieldMetadata {
        // Project, source file and editor link all come from the field's file path.
        val (sourceFile, filePath, lookmlLink, projectName) = computePathInfo(field)
        // Falls back to the titleized local name; the same value becomes fieldGroupVariant when
        // there is no group item label.
        val labelShort = field.labelShort.renderLiquidString(liquidRenderer, locale, errorCollector)
            ?: lookerTitleize(field.localName)
        // A view missing from the join map counts as false, so the symmetric-aggregate type is
        // used.
        val assumeNoSymAggs = joinsToMaybeOuterness.getOrDefault(field.viewName, false)
        // Example: for a field from a many_to_one join whose type has a symAggEquivalentType, that
        // type drives alignment, filtering, sortability and the reported type, while timeInterval
        // still reads the declared type.
        val fieldTypeComputed =
            if (assumeNoSymAggs) field.type else field.type.symAggEquivalentType ?: field.type

        // Category precedence is parameter, then filter, then measure, else dimension; isFilter is
        // true for both filters and parameters; scope is the text before the first dot of the
        // field name.
        return ExploreFieldMetadata(
            align = alignmentForField(fieldTypeComputed),
            canFilter = fieldTypeComputed.supportsFiltering && field.canFilter,
            category = sequenceOf(
                field.isParameter to "parameter",
                field.isFilter to "filter",
                field.isMeasure to "measure",
            ).find { it.first }?.second ?: "dimension",
            defaultFilterValue = null,
            description = field.description?.renderLiquidString(
                liquidRenderer,
                locale,
                errorCollector,
            ),
            dimensionGroup = field.qualifiedDimGroupName,
            enumerations = field.enumerations(explore)?.map {
                // Liquid-renderable labels go through the liquid renderer, others through plain
                // rendering; a null result becomes an empty string.
                mapOf(
                    "value" to it.value,
                    "label" to (when (val label = it.label) {
                        is LiquidRenderableString -> label.renderLiquidString(
                            liquidRenderer,
                            locale,
                            errorCollector,
                        )

                        else -> label.renderString(locale, errorCollector, field.fileAndLineNum)
                    }).orEmpty()
                )
            },
            error = field.definitionErrors.errors().firstOrNull()?.finalMessage,
            fieldGroupLabel = field.groupLabel?.renderLiquidString(
                liquidRenderer,
                locale,
                errorCollector,
            ),
            fieldGroupVariant = field.groupItemLabel?.renderLiquidString(
                liquidRenderer,
                locale,
                errorCollector,
            ) ?: labelShort,
            fillStyle = field.fillStyle()?.name?.lowercase(),
            fiscalMonthOffset = explore.model.fiscalMonthOffset,
            hasAllowedValues = !field.allowedValues.isNullOrEmpty(),
            hidden = field.hidden,
            isFilter = field.isFilter || field.isParameter,
            isFiscal = fieldTypeComputed.isFiscal,
            isNumeric = fieldTypeComputed.baseType == LookmlFieldBaseType.NUMBER,
            isTimeframe = fieldTypeComputed.isTimeframe(),
            canTimeFilter = fieldTypeComputed.canTimeFilter,
            timeInterval = field.type.timeInterval(),
            label = field.label.renderLiquidString(liquidRenderer, locale, errorCollector),
            labelFromParameter = field.labelFromParameter,
            labelShort = labelShort,
            lookmlLink = lookmlLink,
            mapLayer = field.mapLayer,
            measure = field.isMeasure,
            name = field.name,
            strictValueFormat = field.strictValueFormat,
            parameter = field.isParameter,
            primaryKey = field.primaryKey,
            projectName = projectName,
            requiresRefreshOnSort = fieldTypeComputed.getRequiresRefreshOnSort(),
            scope = field.name.split(".").first(),
            sortable = fieldTypeComputed.getSortable(),
            sourceFile = sourceFile,
            sourceFilePath = filePath,
            sqlDocumentation = field.fieldSqlDocumentation(fieldTypeComputed),
            sqlCase = field.sqlCase(),
            filters = field.filters?.mapKeys { qualifiedName(it.key, field.viewName) },
            suggestDimension = field.suggestDimension?.let {
                // A suggest dimension is qualified against the suggest explore, or else the
                // field's own view; with no suggest dimension the field's own name is used.
                qualifiedName(
                    it,
                    field.suggestExplore
                        ?: field.viewName
                )
            } ?: field.name,
            suggestExplore = field.suggestExplore ?: explore.name,
            suggestable = field.isSuggestable(explore),
            suggestions = field.suggestions,
            tags = field.tags.orEmpty(),
            type = fieldTypeComputed.lookmlName(),
            userAttributeFilterTypes = if (field.canFilter) fieldTypeComputed.getUserAttributeFilterTypes() else emptyList(),
            valueFormat = field.valueFormat,
            view = field.viewName,
            viewLabel = field.viewLabel.renderLiquidString(liquidRenderer, locale, errorCollector),
            dynamic = field.dynamic,
            weekStartDay = weekStartDay,
        )
    }

    // Compute various path info, such as projectname, source
    private data class PathInfo(
        val sourceFile: String? = null,
        val filePath: String? = null,
        val lookmlLink: String? = null,
        val projectName: String,
    )

    private fun computePathInfo(field: LookmlField): PathInfo {
        val splitPath = field.fileAndLineNum.file.split(File.separatorChar)
        val projectName = splitPath.first()
        val sourceFile = splitPath.subList(1, splitPath.size).joinToString(File.separator)
        val encodedProj = URLEncoder.encode(projectName, "UTF-8")
        val encodedFile = URLEncoder.encode(sourceFile, "UTF-8")
        return PathInfo(
            sourceFile,
            field.fileAndLineNum.file,
            "/projects/$encodedProj/files/$encodedFile?line=${field.fileAndLineNum.lineNum}",
            projectName,
        )
    }

    /**
     * Emits one condition/value pair per when clause in order, then an "else" entry only when an
     * else label exists; null when the field has no sql cases.
     */
    private fun LookmlField.sqlCase(): List<Map<String, String?>>? {
        return sqlCases?.let { sqlCases ->
            val maps: MutableList<Map<String, String?>> =
                sqlCases.whenClauses.map { mapOf("condition" to it.sql, "value" to it.label) }.toMutableList()
            if (sqlCases.elseLabel != null) {
                maps += mapOf("condition" to "else", "value" to sqlCases.elseLabel)
            }
            maps
        }
    }

    /**
     * Precedence: rendered sql cases, then the exact declared SQL, then null for parameters and
     * filters, then the special count case, else a quoted view.column reference.
     */
    private fun LookmlField.fieldSqlDocumentation(
        fieldTypeComputed: LookmlFieldType
    ): String? {
        return when {
            this.sqlCases != null ->
                this.subTableRefs(sqlCases.asSql(explore.model.htDialect), explore)
            this.sqlExactlyAsDeclaredInLookml != null -> this.sqlExactlyAsDeclaredInLookml
            this.isParameter || this.isFilter -> null
            // A count whose effective type became count_distinct and has no distinct key documents
            // its view's primary key SQL instead; null when the view is not in the aliased view
            // map or has no primary key.
            this.type == LookmlFieldType.COUNT && fieldTypeComputed == LookmlFieldType.COUNT_DISTINCT && explore is LookmlExplore && this.sqlDistinctKey == null -> {
                val like = explore.aliasedViewMap[this.viewName]
                like?.primaryKey?.sql(explore, errorCollector, null)
            }
            else -> {
                // Uses the dimension group name when present, so every timeframe of a group points
                // at the same column.
                val htDialect = explore.model.htDialect
                htDialect.quoteColumnName(this.viewName) + "." + htDialect.quoteColumnName(
                    this.dimGroupName ?: localName
                )
            }
        }
    }

    /**
     * Helpers also usable without a serializer instance.
     */
    companion object {
        val daysOfWeek =
            listOf("monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday")

        /**
         * Numbers align right; every other base type aligns left.
         */
        fun alignmentForField(fieldType: LookmlFieldType): String {
            return if (fieldType.baseType == LookmlFieldBaseType.NUMBER) "right" else "left"
        }

        /**
         * Metadata for a field not declared in LookML, derived from its type alone: no access
         * check, no rendering (labels use raw values), no symmetric-aggregate type change, and
         * dynamic always true. Scope and view fall back to the explore name when the field has no
         * view.
         */
        @JvmStatic
        fun metadataForDynamicField(
            explore: Explore,
            field: Field
        ): ExploreFieldMetadata {
            return ExploreFieldMetadata(
                align = alignmentForField(field.type),
                canFilter = field.type.supportsFiltering,
                category = if (field.isMeasure) "measure" else "dimension",
                defaultFilterValue = null,
                description = null,
                dimensionGroup = null,
                enumerations = field.type.builtInEnumerations(explore.model.weekStartOffset)
                    ?.map {
                        mapOf("value" to it.value, "label" to it.label.rawValue())
                    },
                error = null,
                fieldGroupLabel = null,
                fieldGroupVariant = null,
                fillStyle = field.type.getFillStyle()?.name?.lowercase(),
                fiscalMonthOffset = explore.model.fiscalMonthOffset,
                hasAllowedValues = false,
                hidden = false,
                isFilter = false,
                isFiscal = field.type.isFiscal,
                isNumeric = field.type.baseType == LookmlFieldBaseType.NUMBER,
                isTimeframe = field.type.isTimeframe(),
                canTimeFilter = field.type.canTimeFilter,
                timeInterval = field.type.timeInterval(),
                label = field.label.rawValue(),
                labelFromParameter = null,
                labelShort = field.labelShort.rawValue(),
                lookmlLink = null,
                mapLayer = null,
                measure = field.isMeasure,
                name = field.name,
                strictValueFormat = false,
                parameter = false,
                primaryKey = false,
                projectName = null,
                requiresRefreshOnSort = field.type.getRequiresRefreshOnSort(),
                scope = field.viewName ?: explore.name,
                sortable = field.type.getSortable(),
                sourceFile = null,
                sourceFilePath = null,
                sqlDocumentation = null,
                sqlCase = null,
                filters = null,
                suggestDimension = null,
                suggestExplore = null,
                suggestable = !field.isMeasure && field.type.getSuggestionsPossible(),
                suggestions = null,
                tags = emptyList(),
                type = field.type.lookmlName(),
                userAttributeFilterTypes = field.type.getUserAttributeFilterTypes(),
                valueFormat = null,
                view = field.viewName ?: explore.name,
                viewLabel = null,
                dynamic = true,
                weekStartDay = daysOfWeek[explore.model.weekStartOffset],
            )
        }
    }
}
