package com.valdavio.aragonite.prepare

import com.valdavio.aragonite.interfaces.AddedParams
import com.valdavio.aragonite.interfaces.Field
import com.valdavio.aragonite.interfaces.FieldFromView
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.QueryInternalParameters
import com.valdavio.aragonite.interfaces.QueryParams
import com.valdavio.aragonite.model.LookmlErrorTemplate
import com.valdavio.aragonite.model.LookmlExplore
import com.valdavio.lookml_common.LookmlFieldType
import com.valdavio.lookml_common.LookmlObjectTypes
import liqp.TemplateContext
import liqp.filters.Filter
import liqp.nodes.LNode
import liqp.tags.Tag

/**
 * Values overridden here replace the delegate's; every other QueryParams member is forwarded to
 * queryParamsDelegate.
 */
class SmartQueryParams(queryParamsDelegate: QueryParams) : QueryParams by queryParamsDelegate {
    private lateinit var allFields: Set<String>
    // Fields requested by the caller; invisible required fields listed here stay visible
    private lateinit var originalRequestedFields: Set<String>
    lateinit var resultSorts: List<QueryParams.Sort>
        private set
    private lateinit var provisionallyGroupedFields: List<String>
    private lateinit var provisionallyUngroupedFields: List<String>
    lateinit var provisionalAggregateFields: List<String>
        private set
    lateinit var tableCalcSorts: List<QueryParams.Sort>
        private set

    var isNdtSourceQuery = false
        private set
    var isAggregateTableSourceQuery = false
        private set

    private lateinit var userAccessibleFieldMapDelegate: Lazy<Map<String, Field>>
    override var queryTimezone: String? = null
        private set
    /**
     * Maps each invisible required field to the field that required it. Keys are hidden from
     * visibleOnly results.
     */
    lateinit var invisibleRequiredFieldsToRequiringField: Map<String, String>
        private set
    private lateinit var invisibleAggSorts: Collection<String>
    override lateinit var fields: List<String>
        private set
    private lateinit var visibleSelectFields: Collection<String>

    override lateinit var pivots: List<String>
        private set
    override lateinit var subtotals: List<String>
        private set
    override lateinit var sorts: List<QueryParams.Sort>
        private set
    override lateinit var filters: Map<String, String>
        private set
    override lateinit var fillFields: List<String>
        private set
    override lateinit var turtles: Map<String, LookmlObjectTypes.DimensionalizedMeasure>
        private set

    override lateinit var pivotSorts: List<QueryParams.Sort>
        private set
    override var allowLargeResults = false
        private set
    override var pivotInSql = false
        private set

    override lateinit var accessFilterConditions: Map<String, List<LookmlObjectTypes.ConditionDef>>
        private set
    override lateinit var dynamicFieldMap: Map<String, Field>
        private set
    override var total = false
        private set
    override var rowTotal: QueryParams.RowTotalKind? = null
        private set

    private lateinit var explore: LookmlExplore
    private lateinit var internalParams: QueryInternalParameters
    override lateinit var addedParams: AddedParams
        private set
    private lateinit var errorCollector: LookmlErrorCollector
    override lateinit var tableCalcDefinitions: List<Map<String, Any?>>
        private set

    companion object {
        const val USER_TIMEZONE = "user_timezone"

        private val COMPUTE_DEPENDENCY_PROPERTY_EXCLUSIONS = setOf(
        "_in_query",
        "_is_filtered",
        "_is_selected",
        "_parameter_value",
        "_label",
        "_sql",
        "_name",
        )
        private val COMPUTE_DEPENDENCY_COLLECTION_EXCLUSIONS = setOf(
        "_filters",
        )

        private val COMPUTE_REQUIRED_FIELD_EXCLUSIONS = setOf("_in_query", "_is_selected", )

        // No-op liquid filters and tags
        private val additionalComputeLiquidDependencyFilters = listOf(
        "encode_uri",
        "sql_boolean",
        "sql_table_name",
        "escape_once_if_string",
        "markdownify",
        "url_escape",
        "url_param_escape",
        ).map { object : Filter(it) {} }

        /**
         * These tags render as an empty string, so templates using them yield no output here.
         */
        private val additionalComputeLiquidDependencyTags = listOf(
        "condition",
        "parameter",
        ).map { object : Tag(it) {
                override fun render(context: TemplateContext?, vararg nodes: LNode?): Any = ""
            }
        }
    }

    /**
     * These delegates read lateinit state. Evaluating one before that state is set throws
     * UninitializedPropertyAccessException.
     */
    private val filterDefsDelegate = lazy { filterDefinitions.constructFilterDefs() }
    private val fieldSetDelegate = lazy { allFields.toSetFromFieldNames() }
    private val filterExpressionUsedFieldsDelegate = lazy {
        queryFilters.getFilterExpressionUsedFields()
    }
    private var timeBasedFieldsMemo: Pair<Map<String, ActiveField>, List<String>>? = null
    /**
     * These are user-accessible active fields that are not selected, i.e. used only by filters.
     */
    private val activeFilterOnlyFieldsDelegate = lazy {
        getActiveFields(errorCollector).filterValues {
            it.baseField.name in userAccessibleFieldMap
        }.keys.filterNot { allFields.contains(it) }
    }
    private val pivotVisibleFieldsDelegate = lazy { getPivotVisibleActiveFields(getBaseViewStructure(explore, addedParams)) }
    private fun calculateQueryTimezone(
        timezoneFromParams: String?,
        internalParams: QueryInternalParameters,
        addedParams: SimpleAddedParams
    ): String? {
        // An override wins even when the model disallows user timezones.
        val topLevelTimezone = if (internalParams.overrideQueryTimezone != null) {
            internalParams.overrideQueryTimezone
        } else if (explore.model.settings.allowUserTimezones) {
            val htDialect = explore.htDialect
            if (htDialect.hasTimezoneSupport()) {
                // A timezone-aware dialect with no database timezone records an issue and leaves
                // the query timezone null.
                if (explore.dbTimezone.isNullOrEmpty()) {
                    errorCollector.addIssueFromTemplate(LookmlErrorTemplate.USER_TZ_WITH_NO_DB_TIMEZONE, null, listOf(explore.model.settings.connection))
                    null
                } else if (timezoneFromParams.isNullOrEmpty()) {
                    addedParams.timezoneVar = explore.model.settings.timezone
                    explore.model.settings.timezone
                } else timezoneFromParams
            } else {
                explore.declaredQueryTimezone
            }
        } else explore.declaredQueryTimezone

        // The sentinel is resolved last, so it also applies when it came from the override. If no
        // user timezone is known, the model timezone is used.
        val finalTimezone = if (topLevelTimezone == USER_TIMEZONE) {
            internalParams.userTimezone ?: explore.model.settings.timezone
        } else topLevelTimezone

        return finalTimezone
    }

    fun ungroupedFields(preprocessor: Preprocessor, visibleOnly: Boolean = false): List<String> {
        // Ungrouped fields only apply when the base view is outer. Otherwise they are treated as
        // grouped by groupedFields.
        var fields = if (preprocessor.viewIsOuter(explore.baseView.name))
            provisionallyUngroupedFields
        else emptyList()

        if (visibleOnly) {
            fields = fields.filterNot {
                // A field is hidden only when it was added as a required field and the caller did
                // not ask for it.
                it in invisibleRequiredFieldsToRequiringField && it !in originalRequestedFields
            }
        }

        return fields
    }

    fun groupedFields(preprocessor: Preprocessor? = null, visibleOnly: Boolean = false): List<String> {
        // When the base view is not outer and nothing was provisionally grouped, the ungrouped
        // list is reported as grouped. With no preprocessor, the provisional grouped list is
        // returned unchanged.
        var fields = if (preprocessor != null && !preprocessor.viewIsOuter(explore.baseView.name) && provisionallyGroupedFields.isEmpty())
            provisionallyUngroupedFields else provisionallyGroupedFields

        if (visibleOnly) {
            fields = fields.filterNot {
                it in invisibleRequiredFieldsToRequiringField && it !in originalRequestedFields
            }
        }

        return fields
    }

    fun aggregateFields(preprocessor: Preprocessor, visibleOnly: Boolean = false): List<String> {
        val finalAggregateFields = buildList fin@{
            provisionalAggregateFields.forEach {
                val activeField = preprocessor.activeFields.getValue(it)
                val fileAndLineNum = (activeField.baseField as? FieldFromView)?.fileAndLineNum
                val cType = activeField.contingentType()
                // Besides invisible required fields, invisible aggregate sorts are hidden too,
                // unless the caller requested them.
                val field: String? = if (visibleOnly && (it in invisibleRequiredFieldsToRequiringField || it in invisibleAggSorts) && it !in originalRequestedFields) {
                    null
                } else if (LookmlFieldType.isRequiresDistinctKeyType(cType)) {
                    val viewName = activeField.baseField.viewName
                    // The dialect check runs before the fanout check, so an unsupported
                    // percentile/median distinct reports only the dialect issue.
                    if (cType in listOf(LookmlFieldType.PERCENTILE_DISTINCT, LookmlFieldType.MEDIAN_DISTINCT) && !explore.htDialect.supportsDistinctPercentile()) {
                        errorCollector.addIssueFromTemplate(
                            LookmlErrorTemplate.DIALECT_DOES_NOT_SUPPORT_PERCENTILE_DISTINCT, (activeField.baseField as? FieldFromView)?.fileAndLineNum, listOf(explore.htDialect.dialectName()), activeField.baseField.name
                        )
                        null
                    } else if (!explore.supportsSymmetricAggregates && cType != LookmlFieldType.COUNT_DISTINCT || viewName == null) {
                        errorCollector.addIssueFromTemplate(LookmlErrorTemplate.FIELD_CANNOT_BE_CALCULATED_DUE_TO_FANOUT, fileAndLineNum, listOf(activeField.label))
                        null
                    } else if (activeField.sqlDistinctKey == null) {
                        errorCollector.addIssueFromTemplate(LookmlErrorTemplate.FIELD_CANNOT_BE_CALCULATED_DUE_TO_JOIN, fileAndLineNum, listOf(activeField.label, viewName))
                    } else it
                } else {
                    // Aggregates depending on fields from non-outer views cannot be calculated
                    val fannedOutDepsByView = activeField.nonOuterDependencies(preprocessor)
                    if (fannedOutDepsByView.isNotEmpty()) {
                        // This is the first dependency with a non-null view name, or empty if none
                        // has one.
                        val firstView = fannedOutDepsByView.firstNotNullOfOrNull { it.baseField.viewName }.orEmpty()

                        errorCollector.addIssueFromTemplate(
                            LookmlErrorTemplate.FIELD_CANNOT_BE_CALCULATED_DUE_TO_JOIN_DEPENDENCY,
                            fileAndLineNum,
                            listOf(activeField.label, fannedOutDepsByView.joinToString("','", transform = { field ->
                                "${field.baseField.viewName}.${field.baseField.name}"
                            }), firstView)
                        )
                        null
                    } else it
                }

                if (field != null) add(field)
            }
        }.let { it + turtles.keys }

        // Turtle keys are appended after every check, so they are never dropped for visibility,
        // dialect or fanout.
        return finalAggregateFields
    }

    fun sortsWithDefaults(preprocessor: Preprocessor): List<QueryParams.Sort> {
        // Under the same non-outer condition, defaults computed from the ungrouped fields replace
        // the requested sorts entirely.
        return if (provisionallyUngroupedFields.isNotEmpty() && !preprocessor.viewIsOuter(explore.baseView.name))
            computeDefaultSorts(provisionallyUngroupedFields, emptyList(), emptyList())
        else sorts
    }

    private val userAccessibleFieldMap: Map<String, Field>
        get() {
            return userAccessibleFieldMapDelegate.value
        }
}
