/*
 * Defines the immutable field object built from a LookML view, plus the nested Builder that
 * produces it. The Builder collects declared settings in mutable properties, and its private
 * makeField checks them, logs issues into one shared error collector, fills in defaults and turns
 * the result into a LookmlField. makeField returns the declared field first, then any helper
 * fields it creates: an order-by field, and for location fields a bin level field and six hidden
 * latitude and longitude extent measures. makeField also writes some corrected values back into
 * Builder state, so later calls on the same Builder see those values rather than the declared
 * ones.
 */
package com.valdavio.aragonite.model

import com.valdavio.aragonite.interfaces.DrillableField
import com.valdavio.aragonite.interfaces.Field
import com.valdavio.aragonite.interfaces.FieldFromView
import com.valdavio.aragonite.interfaces.LocalizableString
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.MapLayer
import com.valdavio.dialects.HTDialect
import com.valdavio.lookml_common.LookmlFieldBaseType
import com.valdavio.lookml_common.LookmlFieldType
import com.valdavio.lookml_common.LookmlObjectTypes

/**
 * Holds one resolved field. The constructor is internal, so outside code gets instances from
 * Builder.makeField rather than building them directly. sqlLookml is the raw sql the Builder was
 * given, kept separate from the public sql property, which may hold a generated duration, location
 * or distance expression.
 */
class LookmlField internal constructor(
    override val name: String,
    override val localName: String,
    override val type: LookmlFieldType,
    override val viewName: String,
    override val sql: String?,
    override val label: LiquidRenderableString,
    override val viewLabel: LiquidLocalizableString,
    override val viewLabelSpecifiedOnField: Boolean,
    override val groupLabel: LiquidLocalizableString?,
    override val groupItemLabel: LiquidLocalizableString?,
    override val description: LiquidLocalizableString?,
    override val labelFromParameter: String?,
    override val defaultValue: String?,
    override val isMeasure: Boolean,
    override val isFilter: Boolean,
    override val isParameter: Boolean,
    override val hidden: Boolean,
    override val aliases: List<String>?,
    override val orderByField: String?,
    override val datatype: LookmlObjectTypes.DataType?,
    override val primaryKey: Boolean,
    override val convertTz: Boolean,
    override val sqlCases: SqlCase?,
    override val styleName: String?,
    override val tiers: List<Number>?,
    override val upstreamErrors: LookmlErrorCollector.UpstreamLookmlErrors,
    override val fileAndLineNumber: LookmlErrorCollector.FileAndLineNumber?,
    override val precision: Long,
    override val dimGroupName: String?,
    override val filters: Map<String, String>?,
    override val filterExpression: String?,
    override val allowedValues: List<Field.AllowedValue>?,
    override val html: String?,
    override val sqlDistinctKey: String?,
    override val lexpExpression: String?,
    override val requiredFields: List<String>?,
    override val lookmlOrderIdx: Double?,
    override val approximate: Boolean,
    override val links: List<Link>,
    override val requiredAccessGrants: List<String>?,
    override val totalingDirection: TotalingDirection?,
    override val tags: List<String>?,
    override val listField: String?,
    override val mapLayer: MapLayer?,
    override val internallyCreatedField: String?,
    override val internallyCreatedForField: String?,
    override val percentile: Double?,
    override val skipDrillFilter: Boolean,
    override val valueFormat: String?,
    override val strictValueFormat: Boolean,
    override val suggestExplore: String?,
    override val suggestDimension: String?,
    override val sqlLatitude: String?,
    override val sqlLongitude: String?,
    override val startLocationField: String?,
    override val endLocationField: String?,
    override val units: LookmlObjectTypes.DistanceUnits?,
    override val caseSensitive: Boolean?,
    override val canFilter: Boolean,
    override val suggestable: Boolean,
    override val bypassSuggestRestrictions: Boolean,
    override val suggestPersistFor: Int?,
    override val fullSuggestions: Boolean?,
    override val suggestions: List<String>?,
    override val drillFields: List<String>?,
    private val sqlLookml: String?,
) : FieldFromView, DrillableField {

    // Returns name, which makeField sets to the view-qualified name rather than localName.
    override fun toString(): String = name

    // Returns viewName with no other logic, so the result is never null.
    fun getViewNameMaybe(): String = viewName

    // Gives the sql as declared, or a table reference built from localName when none was declared;
    // for localName "status" the fallback is the literal text ${TABLE}.status, because the dollar
    // sign is escaped.
    fun getSqlLookml(): String = sqlLookml ?: "\${TABLE}." + localName

    // A labelled URL with an optional icon; makeField joins the Builder's links and actions into
    // one list of these.
    class Link(
        val label: LocalizableString,
        val url: String,
        val icon: String? = null
    )

    // @JvmOverloads gives Java callers a constructor that takes only cases and uses the default
    // labelSuffix.
    class SqlCase @JvmOverloads constructor(
        val cases: Map<LocalizableString, CharSequence>,
        val labelSuffix: String = ""
    )

    /** Direction in which running totals and percents of total are computed. */
    enum class TotalingDirection {
        /**
         * makeField uses ROW as the default for RUNNING_TOTAL and PERCENT_OF_TOTAL fields when no
         * direction is set; every other type defaults to null.
         */
        ROW,
        COLUMN
    }

    // Collects settings for one declared field in a view and produces the field, together with any
    // helper fields, through makeField. One Builder serves one declaration, and all fields it
    // produces share its state and its error collector.
    class Builder(
        viewName: String,
        fileAndLineNumber: LookmlErrorCollector.FileAndLineNumber?,
        private val htDialect: HTDialect,
        lookmlOrderIdx: Double
    ) {
        /**
         * The constructor parameters are copied into private vals so that makeField can read them
         * as this.viewName and this.lookmlOrderIdx next to its own locals of the same names.
         */
        private val viewName: String = viewName
        private val fileAndLineNumber: LookmlErrorCollector.FileAndLineNumber? = fileAndLineNumber
        private val lookmlOrderIdx: Double = lookmlOrderIdx
        /**
         * Created with the declaration's location, so issues logged without an explicit location
         * still point at this field. Every field this Builder produces reads its upstreamErrors
         * from this same collector.
         */
        private val errorCollector: LookmlErrorCollectorImpl = LookmlErrorCollectorImpl(fileAndLineNumber)
        /**
         * makeField throws AssertionError when given a null name; it also compares its name
         * against this value to tell the declared field from derived ones.
         */
        private var localName: String? = null // Required
        /**
         * makeField reads this declared type, not its overrideType parameter, for the
         * COUNT-with-sql check and for the yes/no label adjustment.
         */
        private var type: LookmlFieldType? = null // Required
        /**
         * use when we want to have full control over the sql in a dimension.
         * don't use in tandem with sqlStart and sqlEnd.
         */
        private var sql: String? = null
        /**
         * passing in start and end is just a shortcut for "sql_start" and "sql_end", used
         * commonly with durations.
         */
        private var sqlStart: String? = null
        /**
         * Used only when sqlStart is also set: makeField then joins the two with
         * DURATION_PARTITION, and that joined text replaces any sql that was given.
         */
        private var sqlEnd: String? = null
        /**
         * When set, this label wins over both the view name taken from an explicit scope and the
         * titleized view name.
         */
        private var viewLabel: LocalizableString? = null
        private var viewLabelSpecifiedOnField: Boolean = false
        private var labelFromParameter: String? = null
        private var defaultValue: String? = null
        private var description: LocalizableString? = null
        private var isParameter: Boolean = false
        private var isGroup: Boolean = false // true when is a "dimension_group"
        /**
         * When true, makeField sets precision to -1 on the built field, whatever value precision
         * holds.
         */
        private var allowApproximateOptimization: Boolean = false
        private var aliases: List<String>? = null
        private var primaryKey: Boolean = false
        private var datatype: LookmlObjectTypes.DataType? = null
        private var convertTz: Boolean = false
        private var suggestable: Boolean = false
        private var suggestions: List<String>? = null
        private var bypassSuggestRestrictions: Boolean = false
        private var suggestPersistFor: Int? = null
        private var fullSuggestions: Boolean? = null
        /**
         * Passed through unchanged unless approximate optimization is on.
         */
        private var precision: Long = 0
        /** Filters that can be set on measures. */
        private var filters: MutableMap<String, String>? = null
        private var filterExpression: String? = null
        /**
         * Untyped because entries may arrive as numbers or strings. makeField keeps numbers as
         * they are, parses strings as Int and then as Double, and drops anything else; "10"
         * becomes 10, "2.5" becomes 2.5, and "abc" is dropped.
         */
        private var tiers: List<*>? = null
        /** Used for tiers. */
        private var styleName: String? = null
        /** List of all the possible values for a filterable value. */
        private var allowedValues: List<Field.AllowedValue>? = null
        /** Used to declare custom layout of value output. */
        private var html: String? = null
        /** Field for specifying the primary keys used in a symmetric aggregate expression. */
        private var sqlDistinctKey: String? = null
        /** Expression defining the field. */
        private var lexpExpression: String? = null
        /** List of fields requiring other fields to generate a given sql clause. */
        private var requiredFields: List<String>? = null
        // Index handed out to derived fields, bumped slightly for each one.
        private var derivedFieldLookmlIndex: Double = lookmlOrderIdx
        /** Used to track whether the field was declared with the `approximate:` keyword. */
        private var approximate: Boolean = false
        /**
         * Links come first and actions follow in the single list stored on the built field.
         */
        private var links: MutableList<Link> = mutableListOf()
        private var actions: MutableList<Link> = mutableListOf()
        /**
         * Null means makeField picks a default based on the field type.
         */
        private var direction: TotalingDirection? = null
        /** All of the grants that are required to access this field. */
        private var requiredAccessGrants: List<String>? = null
        /**
         * If the field should skip drill fields.
         */
        private var skipDrillFilter: Boolean = false
        /**
         * makeField logs an issue when a dimension has drill fields while canFilter is explicitly
         * false.
         */
        private var drillFields: List<String>? = null
        /**
         * The format used to by the UI when showing values from this field.
         */
        private var valueFormat: String? = null
        /**
         * If the field will always format its value with valueFormat, even if the value contains
         * RENDER_FORMAT_MARKER.
         */
        private var strictValueFormat = false
        /** All of the tags of this field. */
        private var tags: MutableList<String>? = null
        /** The field to ptick the options from. */
        private var listField: String? = null
        /** The map layer of the field. */
        private var mapLayer: MapLayer? = null
        /**
         * The percentile for the PERCENTILE and PERCENTILE_DISTINCT field types.  Must be >0 and <100.
         */
        private var percentile: Double? = null
        /**
         * The "suggest_dimension" param for the field.
         */
        private var suggestDimension: String? = null
        /**
         * The "suggest_explore" param for the field.
         */
        private var suggestExplore: String? = null
        /** The sql latitude of the field. */
        private var sqlLatitude: String? = null
        /** sql longitude of the field. */
        private var sqlLongitude: String? = null

        /**
         * When both location fields are set, makeField replaces the sql with four references,
         * which holds for any type. Start a and end b give ${a::latitude}, ${a::longitude},
         * ${b::latitude} and ${b::longitude}, joined by DISTANCE_PARTITION.
         */
        private var startLocationField: String? = null
        /**
         * Non-distance fields store null here, because only validateDistanceParameters supplies
         * the values that go on the built field.
         */
        private var endLocationField: String? = null

        /** Only for string dimensions--determines if it is case sensitive. */
        private var caseSensitive: Boolean? = null
        /** Determines if the field can be used in an explore WHERE filter. */
        private var canFilter: Boolean? = null

        /**
         * Principal field generating function. Returns the field itself followed by any fields
         * derived from it.
         */
        private fun makeField(
            localName: String?,
            overrideType: LookmlFieldType,
            sqlCases: SqlCase? = null,
            alphaSort: Boolean = false,
            sql: String?,
            aliases: List<String>?,
            isFilter: Boolean = false,
            isMeasure: Boolean,
            hidden: Boolean,
            label: LocalizableString? = null,
            groupLabel: LocalizableString? = null,
            groupItemLabel: LocalizableString? = null,
            internallyCreatedFor: String? = null,
            noProvidedSql: Boolean = false
        ): List<LookmlField> {
            // Callers must have set a name first. Recursive calls for location extents always pass
            // a non-null generated name.
            val name = localName ?: throw AssertionError("Must check name set before calling build()")
            // if the name contains a period it must be an explicit scope, so any issue
            // here counts as a LookML error
            val explicitScope = name.contains('.')
            // A period marks an explicit view scope. At most one scope issue is logged per name:
            // ".x" gets only the start error, "x." only the end error, and "a.b.c" the
            // more-than-one-period error.
            if (explicitScope) {
                if (name.startsWith('.')) {
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.FIELD_NAMES_CANNOT_START_WITH_PERIOD
                    )
                } else if (name.endsWith('.')) {
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.FIELD_NAMES_CANNOT_END_WITH_PERIOD
                    )
                } else {
                    val periodCount = name.count { it == '.' }
                    if (periodCount > 1) {
                        errorCollector.addIssueFromTemplate(
                            LookmlErrorTemplate.FIELD_NAMES_CANNOT_CONTAIN_MORE_THAN_ONE_PERIOD
                        )
                    }
                }
            }

            // Explicit sql wins. Otherwise a filter gets an empty expression and any other field
            // references the table column named after the local name.
            val sqlWithDefault: String = when {
                sql != null -> sql
                isFilter -> ""
                else -> "\${TABLE}.$name"
            }
            // Priority order is a duration (both start and end set), then a location pair
            // (LOCATION type only), then distance location fields, then the default above. A field
            // with sqlStart and sqlEnd therefore ignores its own sql.
            val finalSqlWithExoticHandling = when {
                sqlStart != null && sqlEnd != null -> sqlStart + DURATION_PARTITION + sqlEnd
                overrideType == LookmlFieldType.LOCATION && sqlLatitude != null && sqlLongitude != null ->
                    sqlLatitude + LOCATION_PARTITION + sqlLongitude

                // Dimensions created from distance measures
                startLocationField != null && endLocationField != null -> {
                    listOf(
                        "$startLocationField::latitude",
                        "$startLocationField::longitude",
                        "$endLocationField::latitude",
                        "$endLocationField::longitude"
                    ).joinToString(DISTANCE_PARTITION) { "\${$it}" }
                }

                else -> sqlWithDefault
            }

            // Uses the Builder's declared type and the sql parameter, so only sql that was
            // actually passed triggers this issue.
            if (sql != null && type == LookmlFieldType.COUNT) {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.COUNT_IGNORES_SQL
                )
            }

            // The same qualified form is used below for issue arguments and for the
            // suggest_dimension comparison.
            val qualifiedName = LookmlExplore.qualifiedName(name, viewName)
            // We may need to make a LookmlField for the field that is ordered by.
            val (orderByFieldCreated, internallyCreatedObField, finalOrderByFieldName) = calculateAndMakeOrderByField(
                overrideType,
                name,
                sql,
                sqlCases,
                alphaSort
            )
            // Starts as the order-by helper's name, if there is one; a bin level field, when
            // built, replaces it below.
            var internallyCreatedField = internallyCreatedObField

            // The declared field keeps its own lookml order index; derived fields get one slightly
            // after the previously derived one.
            val lookmlOrderIdx = if (name == this.localName) {
                // The declared field keeps the Builder's index. Any other name counts as derived.
                this.lookmlOrderIdx
            } else {
                // The first derived field receives the starting value, which equals the declared
                // index, and each later one is 1e-06 higher. With index 5.0, derived fields get
                // 5.0, then 5.000001, then 5.000002.
                derivedFieldLookmlIndex.also { derivedFieldLookmlIndex += 1e-06 /* epsilon */ }
            }

            // An expression is checked against the field type and against explicit sql. Either
            // failure clears the Builder's lexpExpression, so the built field and every later call
            // on this Builder see null.
            if (this.lexpExpression != null) {
                // A null return type means expressions are not supported for this type and
                // measure/dimension combination.
                overrideType.lexpExpressionReturnType(isMeasure, datatype) ?: run {
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.EXPRESSION_PARAMETER_NOT_SUPPORTED_ON_TYPE,
                        fileAndLineNumber,
                        listOf(
                            if (isMeasure) "measures" else "dimensions",
                            overrideType.lookmlName()
                        ),
                        qualifiedName
                    )
                    // squelch the broken lexp effect so we don't get curious bonus errors later
                    lexpExpression = null
                }

                // noProvidedSql lets a caller mark the sql as generated, so only sql written by
                // the user conflicts with an expression.
                if (!noProvidedSql && sql != null) {
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.SQL_AND_EXPRESSION,
                        fileAndLineNumber
                    )
                    // squelch the broken lexp effect so we don't get curious bonus errors later
                    lexpExpression = null
                }
            }

            // validation to prevent circular references for suggest_dimension in parameters
            suggestDimension?.let {
                // A reference counts as circular only when it points back into this view and
                // resolves to this same field. In view orders, field status with suggest_dimension
                // status, or orders.status, is reported.
                if (
                    (suggestExplore == null || suggestExplore == viewName) &&
                    LookmlExplore.qualifiedName(it, viewName) == qualifiedName
                ) {
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.SUGGEST_DIMENSION_CIRCULAR_REFERENCE,
                        partArguments = listOf(qualifiedName)
                    )
                }
            }

            // Escape underscores in string allowed values.
            if (allowedValues != null) {
                // String values have each underscore prefixed with a caret, so in_stock becomes
                // in^_stock, while non-string values pass through. The result is written back to
                // the Builder's allowedValues.
                allowedValues = allowedValues!!.map { allowedValue ->
                    Field.AllowedValue(
                        (allowedValue.value as? String)?.replace("_", "^_") ?: allowedValue.value,
                        allowedValue.label
                    )
                }
            }

            // Only dimension groups record a group name, and it is the Builder's own local name.
            val dimGroupName = if (this.isGroup) this.localName else null
            // For users.name the default label is titleized from name and the view label from
            // users. Only the first two segments are read, even when an issue was logged above for
            // more periods.
            val (resolvedLabel, explicitScopeViewName) = if (explicitScope) {
                // Split on the period so the two segments can be titleized separately.
                val parts = name.split('.')
                (label ?: titleizeWithLocalizability(parts[1])) to titleizeWithLocalizability(parts[0])
            } else {
                (label ?: titleizeWithLocalizability(name)) to null
            }

            // Yes/no fields get their label augmented.
            val finalLabel = augmentLabelForYesNo(resolvedLabel, type)

            // this can be overridden by the explicitly declared value
            val finalViewLabel = viewLabel ?: explicitScopeViewName ?: titleizeWithLocalizability(viewName)

            // List fields get their own validation against the qualified name.
            if (overrideType == LookmlFieldType.LIST) {
                validateListField(qualifiedName)
            }
            // Only built-in numeric aggregates accept filters; any other type with filters set
            // logs an issue but keeps the filters.
            if (filters != null && !overrideType.isBuiltInNumericAggregate) {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.FILTERS_NOT_SUPPORTED_ON_TYPE,
                    partArguments = listOf(overrideType.lookmlName())
                )
            }
            // When a bin level field is built, its local name replaces the order-by helper as
            // internallyCreatedField. It is added to the returned list only for LOCATION fields.
            val binLevelField = makeBinLevelField(overrideType, sql, name, aliases)
            if (binLevelField != null) {
                internallyCreatedField = binLevelField.localName
            }
            // Setting caseSensitive at all, true or false, is an issue when the dialect lacks
            // support for it.
            if (caseSensitive != null && !htDialect.supportsCaseSensitive()) {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.DIALECT_DOES_NOT_SUPPORT_CASE_SENSITIVE,
                    fileAndLineNumber,
                    listOf(htDialect.label)
                )
            }

            // Only distance fields get validated start and end fields and units; for other types
            // all three are null.
            val (distanceStartLocationField, distanceEndLocationField, units) =
                if (overrideType == LookmlFieldType.DISTANCE) {
                    validateDistanceParameters(qualifiedName)
                } else {
                    Triple(null, null, null)
                }

            // Units supply a default number format only when none was declared. For an
            // abbreviation X the format is #,##0.00" X", and it is written back to the Builder's
            // valueFormat.
            if (units != null) {
                valueFormat = valueFormat ?: "#,##0.00\" ${units.abbreviation}\""
            }
            /**
             * Time zone conversion is skipped for date types, except for day durations.
             */
            val finalConvertTz = when {
                // Time zone conversion stays off when it was not requested.
                !convertTz -> false
                // Date-only data types convert only for day durations.
                datatype == LookmlObjectTypes.DataType.DATE || datatype == LookmlObjectTypes.DataType.YYYYMMDD ->
                    overrideType == LookmlFieldType.DURATION_DAY
                else -> true
            }

            // Approximate optimization drops the precision.
            val precision: Long = when {
                // Approximate optimization forces -1, overriding the declared precision.
                allowApproximateOptimization -> -1
                else -> precision
            }

            // Filter fields cannot opt out of filtering. After logging the issue, the Builder's
            // flag is reset to true so the checks below see the corrected value.
            if (isFilter && canFilter == false) {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.CAN_FILTER_CANNOT_BE_FALSE_FOR_FILTERS,
                    fileAndLineNumber
                )
                canFilter = true
            }

            // Reports an explicit true only; the built field still gets canFilter false for such
            // types, because the constructor argument requires supportsFiltering.
            if (!overrideType.supportsFiltering && canFilter == true) {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.CAN_FILTER_CANNOT_BE_SET_FOR_FIELD_TYPE,
                    fileAndLineNumber,
                    listOf(overrideType.lookmlName())
                )
            }

            // Measures are exempt from this drill field check.
            if (drillFields != null && canFilter == false && !isMeasure) {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.DRILL_FIELDS_WITH_FALSE_CAN_FILTER,
                    fileAndLineNumber
                )
            }

            // Percentile types need a percentile strictly between 0 and 100: 50 passes, while 0
            // and 100 are both invalid.
            if (overrideType == LookmlFieldType.PERCENTILE || overrideType == LookmlFieldType.PERCENTILE_DISTINCT) {
                if (percentile == null) {
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.NO_PERCENTILE_DECLARED, fileAndLineNumber, listOf(qualifiedName)
                    )
                } else if (percentile!! <= 0 || percentile!! >= 100) {
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.INVALID_PERCENTILE, fileAndLineNumber, listOf(qualifiedName)
                    )
                }
            }

            // An explicit direction always wins over the type-based default.
            val directionWithDefault = direction
                ?: if (overrideType == LookmlFieldType.RUNNING_TOTAL || overrideType == LookmlFieldType.PERCENT_OF_TOTAL) TotalingDirection.ROW
                else null

            // Datetime types with no declared datatype are treated as TIMESTAMP.
            val typeDataType = when {
                overrideType.baseType == LookmlFieldBaseType.DATETIME && datatype == null -> LookmlObjectTypes.DataType.TIMESTAMP
                else -> datatype
            }

            // Percent-of types default to a whole-number percent format.
            val valueFormatWithDefault = valueFormat
                ?: if (overrideType == LookmlFieldType.PERCENT_OF_PREVIOUS || overrideType == LookmlFieldType.PERCENT_OF_TOTAL) {
                    "#,##0\"%\""
                } else {
                    null
                }

            // Any entry that is neither a number nor a parsable string is silently dropped.
            val tiersAsNumbers = tiers?.mapNotNull {
                when (it) {
                    is Number -> it
                    is String -> it.toIntOrNull() ?: it.toDoubleOrNull()
                    else -> null
                }
            }

            // upstreamErrors is read from the collector at this point, so issues logged by later
            // recursive calls for extent fields come after it. styleName defaults to classic only
            // for TIER. sqlLookml takes the Builder's declared sql, not the sql parameter.
            val mainField = LookmlField(
                name = qualifiedName,
                localName = name,
                type = overrideType,
                viewName = viewName,
                sql = finalSqlWithExoticHandling,
                label = finalLabel,
                viewLabel = finalViewLabel,
                viewLabelSpecifiedOnField = viewLabelSpecifiedOnField,
                groupLabel = groupLabel,
                groupItemLabel = groupItemLabel,
                description = description,
                labelFromParameter = labelFromParameter,
                defaultValue = defaultValue,
                isMeasure = isMeasure,
                isFilter = isFilter,
                isParameter = isParameter,
                hidden = hidden,
                aliases = aliases,
                orderByField = finalOrderByFieldName,
                datatype = typeDataType,
                primaryKey = primaryKey,
                convertTz = finalConvertTz,
                sqlCases = sqlCases,
                styleName = styleName ?: if (overrideType == LookmlFieldType.TIER) "classic" else null,
                tiers = tiersAsNumbers,
                upstreamErrors = errorCollector.toUpstreamErrors(),
                fileAndLineNumber = fileAndLineNumber,
                precision = precision,
                dimGroupName = dimGroupName,
                filters = filters,
                filterExpression = filterExpression,
                allowedValues = allowedValues,
                html = html,
                sqlDistinctKey = sqlDistinctKey,
                lexpExpression = lexpExpression,
                requiredFields = requiredFields,
                lookmlOrderIdx = lookmlOrderIdx,
                approximate = approximate,
                links = links + actions,
                requiredAccessGrants = requiredAccessGrants,
                totalingDirection = directionWithDefault,
                tags = tags,
                listField = listField,
                mapLayer = mapLayer,
                internallyCreatedField = internallyCreatedField,
                internallyCreatedForField = internallyCreatedFor,
                percentile = percentile,
                skipDrillFilter = skipDrillFilter,
                valueFormat = valueFormatWithDefault,
                strictValueFormat = strictValueFormat,
                suggestExplore = suggestExplore,
                suggestDimension = suggestDimension,
                sqlLatitude = sqlLatitude,
                sqlLongitude = sqlLongitude,
                startLocationField = distanceStartLocationField,
                endLocationField = distanceEndLocationField,
                units = units,
                caseSensitive = caseSensitive,
                canFilter = overrideType.supportsFiltering && (canFilter ?: true),
                suggestable = suggestable,
                bypassSuggestRestrictions = bypassSuggestRestrictions,
                suggestPersistFor = suggestPersistFor,
                fullSuggestions = fullSuggestions,
                suggestions = suggestions,
                drillFields = drillFields,
                sqlLookml = this.sql
            )

            // The declared or requested field is always first in the returned list.
            val builtFields = mutableListOf(mainField)

            // The order-by helper, when created, comes second.
            orderByFieldCreated?.let {
                builtFields.add(it)
            }

            // A location field also yields its bin level field and six hidden measures, one for
            // each latitude or longitude and minimum, average or maximum pair. Store gives
            // store_latitude_minimum, typed MINIMUM from the uppercased extent, with sql taken
            // from sqlLatitude. These calls are not LOCATION themselves, so the recursion stops
            // after one level.
            if (overrideType == LookmlFieldType.LOCATION) {
                binLevelField?.let { builtFields.add(it) }
                // break down the boundaries into more fields
                extentBoundPairs.forEach { (direction, extent) ->
                    builtFields += makeField(
                        "${name}_${direction}_$extent",
                        LookmlFieldType.valueOf(
                            extent.uppercase()
                        ),
                        sql = when (direction) {
                            "latitude" -> sqlLatitude
                            else -> sqlLongitude
                        },
                        aliases = aliases?.map { alias -> "${alias}_${direction}_$extent" },
                        isMeasure = true,
                        hidden = true
                    )
                }
            }

            // The list holds the main field, then any order-by field, then any location helpers.
            return builtFields
        }
    }

    // The reference carries the view name, the qualified name and the measure flag.
    override fun toRef(): FieldRef = FieldRef(viewName, name, isMeasure)

    // Shared constants for location breakdowns.
    companion object {
        // Six pairs in a fixed order: latitude with minimum, average and maximum, then longitude
        // with the same three. makeField builds its extent fields in this order.
        private val extentBoundPairs: List<Pair<String, String>> = listOf("latitude", "longitude").flatMap { direction ->
            listOf("minimum", "average", "maximum").map { extent -> direction to extent }
        }
    }
}
