/*
 * Turns the collected settings of one LookML field or dimension group into immutable LookmlField
 * values. Settings accumulate in the nested Builder, and build then takes one of two routes. It
 * either expands a time or duration dimension group, or it runs tier computation when needed and
 * produces one field through makeField. Private helpers derive companion fields from the same
 * builder state: hidden order-by fields, zero-padded sort fields and location bin-level fields.
 * Most problems are recorded as issues in the builder's own collector, tagged with its file and
 * line, so work continues after an error is reported.
 */
package com.valdavio.aragonite.model

import com.valdavio.aragonite.interfaces.DrillableField
import com.valdavio.aragonite.interfaces.FieldFromView
import com.valdavio.aragonite.interfaces.LocalizableString
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.Model
import com.valdavio.aragonite.model.LookmlExplore.Companion.qualifiedName
import com.valdavio.dialects.HTDialect
import com.valdavio.lookml_common.Interval
import com.valdavio.lookml_common.LookmlFieldType
import com.valdavio.lookml_common.LookmlObjectTypes
import com.valdavio.lookml_common.TimeFrame
import java.util.Locale
import kotlin.math.floor
import kotlin.math.log10

/**
 * Immutable result of a build; as a data class, its equality, hashCode and copy cover every
 * constructor property listed here.
 */
data class LookmlField(
    override val localName: String,
    private val type: LookmlFieldType,
    private val viewName: String,
    private val isMeasure: Boolean,
    private val isFilter: Boolean,
    private val hidden: Boolean,
    private val aliases: List<String>?,
    private val sqlCases: SqlCase?,
    private val tiers: List<Number>?,
    private val listField: String?,
    private val sqlLatitude: String?,
    private val sqlLongitude: String?,
    private val orderByField: String?,
    private val groupLabel: LiquidLocalizableString?,
    private val groupItemLabel: LiquidLocalizableString?,
    private val units: LookmlObjectTypes.DistanceUnits?,
) : FieldFromView, DrillableField {

    /**
     * Holds the intermediate state for building a [LookmlField] safely.
     */
    class Builder(
        private val viewName: String,
        private val fileAndLineNumber: LookmlErrorCollector.FileAndLineNumber,
        private val htDialect: HTDialect,
        private val tierComputer: Model.TierComputer?,
    ) {
        /**
         * One collector per builder. Every helper below adds its issues here, as does any lambda
         * passed to withErrorCollector, so all problems for this definition end up in one place.
         */
        private val errorCollector: LookmlErrorCollectorImpl = LookmlErrorCollectorImpl()
        /**
         * Besides being passed to makeField, this is compared with the start and end location
         * fields in validateDistanceParameters to catch a distance field that points at itself.
         */
        private var localName: String? = null
        private var sql: String? = null
        private var label: LocalizableString? = null
        private var groupLabel: LocalizableString? = null
        private var groupItemLabel: LocalizableString? = null
        private var isMeasure: Boolean = false
        private var isFilter: Boolean = false
        private var hidden: Boolean = false
        /**
         * For a dimension group this is the group's type, such as TIME.
         * calculateAndMakeOrderByField reads this field rather than its own type parameter to
         * decide whether declared timeframes apply.
         */
        private var type: LookmlFieldType? = null
        /**
         * When true, build expands a time or duration group instead of producing a single field.
         */
        private var isGroup: Boolean = false
        private var aliases: List<String>? = null
        /**
         * Used by a TIME group; a DURATION group that also has timeframes gets an issue and falls
         * back to default intervals.
         */
        private var timeFrames: List<TimeFrame>? = null
        private var intervals: List<Interval>? = null
        private var orderByField: String? = null
        private var sqlCases: SqlCase? = null
        /**
         * When true, a STRING or TIER field gets no generated sort field.
         */
        private var alphaSort: Boolean = false
        /**
         * Any non-null list triggers tier computation in build, even when type is not TIER.
         */
        private var tiers: List<Any>? = null
        /**
         * A null style is passed to the tier computer as "classic", and the value "classic" also
         * suppresses the generated sort field.
         */
        private var styleName: String? = null
        private var listField: String? = null
        private var sqlLatitude: String? = null
        private var sqlLongitude: String? = null
        private var startLocationField: String? = null
        private var endLocationField: String? = null
        /**
         * Raw unit text that validateDistanceParameters resolves against DistanceUnits; null means
         * kilometers.
         */
        private var units: String?  = null

        /**
         * Creates a helper on each call that shares this builder's collector and dialect, and
         * checks listField for the given field name within viewName.
         */
        private fun validateListField(fieldName: String) {
            val listValidationHelper = ListValidationHelper(errorCollector, htDialect)
            listValidationHelper.validateListField(fieldName, listField, viewName, fileAndLineNumber)
        }

        /**
         * Returns a companion field only for LOCATION types and null for all others. A location
         * that fails validation still gets its companion after the issues are recorded.
         */
        private fun makeBinLevelField(
            type: LookmlFieldType,
            sql: String?,
            localName: String,
            aliases: List<String>?,
        ): LookmlField? {
            var binLevelField: LookmlField? = null
            if (type == LookmlFieldType.LOCATION) {
                // One issue covers either coordinate missing; both sqlLatitude and sqlLongitude
                // must be set.
                if (!(sqlLatitude != null && sqlLongitude != null)) {
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.LOCATION_REQUIRES_LAT_AND_LNG,
                        fileAndLineNumber
                    )
                }
                if (!htDialect.supportsLocationType()) {
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.DIALECT_DOES_NOT_SUPPORT_LOCATIONS,
                        fileAndLineNumber, listOf(htDialect.label)
                    )
                }

                // A location takes its position from the latitude and longitude expressions, so
                // plain sql is reported here.
                if (sql != null) {
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.LOCATION_CANNOT_USE_SQL,
                        fileAndLineNumber
                    )
                }
                // For example, the alias "shop" becomes "shop_bin_level", matching the suffix of
                // the companion's name.
                val binLevelAliases = aliases?.map { "${it}_bin_level" }

                // The result is a hidden filter named after the location, so "store" gives
                // "store_bin_level". It has no SQL of its own and records the location's
                // unqualified name as internallyCreatedField; only the first field from makeField
                // is kept.
                binLevelField = makeField(
                    localName = "${localName}_bin_level",
                    type = LookmlFieldType.LOCATION_BIN_LEVEL,
                    sqlCases = sqlCases,
                    alphaSort = alphaSort,
                    sql = null,
                    aliases = binLevelAliases,
                    isFilter = true,
                    isMeasure = isMeasure,
                    hidden = true,
                    label = label,
                    groupLabel = groupLabel,
                    groupItemLabel = groupItemLabel,
                    internallyCreatedField = localName,
                    isNestedWithinLocation = false,
                ).first()
            }
            return binLevelField
        }

        /**
         * Returns the created companion field (or null), the name to record as internally created,
         * and the order-by name the field should use. An explicit orderByField always wins and
         * creates nothing.
         */
        private fun calculateAndMakeOrderByField(
            type: LookmlFieldType,
            localName: String,
            sql: String?,
            sqlCases: SqlCase?,
            alphaSort: Boolean,
        ): Triple<LookmlField?, String?, String?> {
            val orderByFieldCreated: LookmlField?
            val internallyCreatedField: String?
            val finalOrderByField: String?
            if (orderByField == null) {
                // Timeframes matter only when the builder describes a TIME group; absent
                // timeframes count as the defaults, so the check below sees what the group will
                // actually generate.
                val declaredTimeframes = if (this.type == LookmlFieldType.TIME) {
                    timeFrames ?: DEFAULT_TIMEFRAMES
                } else {
                    null
                }
                when (type) {
                    LookmlFieldType.DATE_MONTH_NAME -> {
                        // For example, "created_month_name" maps to "created_month_num"; only a
                        // trailing "_month_name" is replaced.
                        val obFieldName =
                            localName.replace(Regex("_month_name$"), "_month_num")
                        // If the group already generates the month-number timeframe, that field is
                        // referenced by name and no duplicate is created.
                        if (declaredTimeframes != null && declaredTimeframes.contains(TimeFrame.MONTH_NUM)) {
                            orderByFieldCreated = null
                            finalOrderByField = obFieldName
                        } else {
                            orderByFieldCreated = makeField(
                                localName = obFieldName,
                                type = LookmlFieldType.DATE_MONTH_NUM,
                                sqlCases = this.sqlCases,
                                alphaSort = this.alphaSort,
                                sql = sql,
                                aliases = this.aliases,
                                isFilter = isFilter,
                                isMeasure = this.isMeasure,
                                hidden = true,
                                label = label,
                                groupLabel = groupLabel,
                                groupItemLabel = groupItemLabel,
                                internallyCreatedField = qualifiedName(localName, viewName),
                                isNestedWithinLocation = false,
                            ).first()
                            finalOrderByField = orderByFieldCreated?.localName
                        }
                    }
                    LookmlFieldType.DATE_DAY_OF_WEEK -> {
                        // For example, "created_day_of_week" is ordered by
                        // "created_day_of_week_index".
                        val obFieldName = "${localName}_index"
                        // As with the month name, an index timeframe the group already declares is
                        // reused instead of generating a hidden one.
                        if (declaredTimeframes != null && declaredTimeframes.contains(TimeFrame.DAY_OF_WEEK_INDEX)) {
                            orderByFieldCreated = null
                            finalOrderByField = obFieldName
                        } else {
                            orderByFieldCreated = makeField(
                                localName = obFieldName,
                                type = LookmlFieldType.DATE_DAY_OF_WEEK_INDEX,
                                sqlCases = this.sqlCases,
                                alphaSort = this.alphaSort,
                                sql = sql,
                                aliases = this.aliases,
                                isFilter = isFilter,
                                isMeasure = this.isMeasure,
                                hidden = true,
                                label = label,
                                groupLabel = groupLabel,
                                groupItemLabel = groupItemLabel,
                                internallyCreatedField = qualifiedName(localName, viewName),
                                isNestedWithinLocation = false,
                            ).first()
                            finalOrderByField = orderByFieldCreated?.localName
                        }
                    }
                    LookmlFieldType.STRING, LookmlFieldType.TIER -> {
                        orderByFieldCreated =
                            if (sqlCases == null || alphaSort || styleName == "classic") {
                                null
                            } else {
                                val sortSqlCases = makeSortCases(sqlCases)
                                // For a field named "status", this creates "status__sort_", whose
                                // cases yield padded indexes. Its alphaSort of true means the sort
                                // field never gets a sort field of its own.
                                makeField(
                                    localName = "${localName}__sort_",
                                    type = LookmlFieldType.STRING,
                                    sqlCases = sortSqlCases,
                                    alphaSort = true,
                                    sql = sql,
                                    aliases = this.aliases,
                                    isFilter = isFilter,
                                    isMeasure = isMeasure,
                                    hidden = this.hidden,
                                    label = label,
                                    groupLabel = groupLabel,
                                    groupItemLabel = groupItemLabel,
                                    internallyCreatedField = qualifiedName(localName, viewName),
                                    isNestedWithinLocation = false,
                                ).first()
                            }
                        finalOrderByField = orderByFieldCreated?.localName
                    }
                    else -> {
                        orderByFieldCreated = null
                        finalOrderByField = null
                    }
                }
                // Null when an existing field is referenced by name, so only fields created here
                // are reported as internally created.
                internallyCreatedField = orderByFieldCreated?.localName
            } else {
                // The caller's explicit choice is passed through unchanged and nothing is
                // generated.
                finalOrderByField = orderByField
                internallyCreatedField = null
                orderByFieldCreated = null
            }
            return Triple(orderByFieldCreated, internallyCreatedField, finalOrderByField)
        }

        /**
         * Get access to the error collector from the outside.
         * @param fn A lambda which specifies the logic invoked.
         */
        fun withErrorCollector(fn: LookmlErrorCollector.() -> Unit) {
            // Runs the lambda with this builder's collector as receiver, so callers can add issues
            // alongside the builder's own.
            fn(errorCollector)
        }

        /**
         * Checks the settings of a distance field and returns the start field, end field and
         * units. Each is null when it failed its check, so the caller can still build with
         * whatever passed.
         */
        private fun validateDistanceParameters(
            localName: String,
        ): Triple<String?, String?, LookmlObjectTypes.DistanceUnits?> {
            if (sql != null) {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.DISTANCE_CANNOT_USE_SQL,
                    fileAndLineNumber
                )
            }
            val startLocationFieldValidated = if (startLocationField != null) {
                // A field cannot measure distance from itself; the reference is dropped after
                // reporting.
                if (startLocationField == this.localName) {
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.START_LOCATION_CIRCULAR_REFERENCE,
                        fileAndLineNumber, listOf(localName)
                    )
                    null
                } else {
                    startLocationField
                }
            } else {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.DISTANCE_REQUIRES_START_LOCATION_FIELD,
                    fileAndLineNumber
                )
                null
            }
            // The end location follows the same rules as the start: required, and not equal to
            // this field's own name.
            val endLocationFieldValidated = if (endLocationField != null) {
                if (endLocationField == this.localName) {
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.END_LOCATION_CIRCULAR_REFERENCE,
                        fileAndLineNumber, listOf(localName)
                    )
                    null
                } else {
                    endLocationField
                }
            } else {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.DISTANCE_REQUIRES_END_LOCATION_FIELD,
                    fileAndLineNumber
                )
                null
            }
            val unitsOrDefault = units ?: "kilometers"
            val supportedUnits = LookmlObjectTypes.DistanceUnits.values()
            // Matching is case-insensitive through uppercasing, so "Kilometers" is compared as
            // "KILOMETERS". The issue lists every supported unit name, joined with ", ".
            val distanceUnitsValidated = supportedUnits.firstOrNull { it.name == unitsOrDefault.uppercase(Locale.getDefault()) }
            if (distanceUnitsValidated == null) {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.INVALID_DISTANCE_UNITS, fileAndLineNumber,
                    listOf(supportedUnits.joinToString(transform = LookmlObjectTypes.DistanceUnits::name))
                )
            }
            return Triple(startLocationFieldValidated, endLocationFieldValidated, distanceUnitsValidated)
        }

        /**
         * Replaces each case's label with a zero-padded position, so sorting the labels as strings
         * follows case order rather than label text.
         */
        private fun makeSortCases(sqlCases: SqlCase): SqlCase {
            // Width is the decimal digit count of numCases: 12 cases give floor(log10(12)) + 1 =
            // 2, so indexes run "00", "01", and so on.
            val numDigits = floor(log10(1.0 * sqlCases.numCases)).toInt() + 1
            val caseBuilder = SqlCase.Builder()
            var index = 0
            // Each call returns the current index padded to numDigits and then advances it, so
            // indexes are handed out in call order.
            fun nextZeroPaddedIndex(): String {
                fun intToStr(value: Int): String {
                    val valueString = value.toString()
                    val padded = valueString.padStart(numDigits, '0')
                    return padded
                }

                val str = intToStr(index)
                index++
                return str
            }

            val sqlToSortIndex = mutableMapOf<String, String>()
            for (whenClause in sqlCases.whenClauses) {
                val label = whenClause.label
                // A repeated label reuses the index of its first appearance; labels A, B, A with 3
                // cases become "0", "1", "0".
                val sortIndex = sqlToSortIndex.getOrPut(label) {
                    nextZeroPaddedIndex()
                }
                caseBuilder.addCase(sortIndex, whenClause.sql)
            }
            // The else branch gets the next unused index, placing it after every when-label.
            if (sqlCases.elseLabel != null) {
                caseBuilder.addElse(nextZeroPaddedIndex())
            }
            return caseBuilder.build()
        }

        /**
         * Build from the current state of the builder.
         *
         * @return List of [LookmlField] objects formed by the current state of the builder.
         */
        fun build(): List<LookmlField> = if (isGroup) {
            // Copies to locals so the null checks below smart-cast the mutable properties.
            val tfs = timeFrames
            val ivs = intervals
            when {
                // A TIME group uses its declared timeframes when present.
                tfs != null && type == LookmlFieldType.TIME ->
                    makeTimeDimensionGroup(tfs)
                // Intervals belong to duration groups; here they are reported and ignored, and the
                // default timeframes are used.
                type == LookmlFieldType.TIME -> {
                    if (ivs != null) {
                        errorCollector.addIssueFromTemplate(
                            LookmlErrorTemplate.TIME_DIMENSION_USES_TIMEFRAMES,
                            fileAndLineNumber
                        )
                    }
                    makeTimeDimensionGroup(DEFAULT_TIMEFRAMES)
                }
                ivs != null && type == LookmlFieldType.DURATION ->
                    makeDurationDimensionGroup(ivs)
                // Timeframes belong to time groups; here they are reported and ignored, and the
                // default intervals are used.
                type == LookmlFieldType.DURATION -> {
                    if (tfs != null) {
                        errorCollector.addIssueFromTemplate(
                            LookmlErrorTemplate.DURATION_DIMENSION_USES_INTERVALS,
                            fileAndLineNumber
                        )
                    }
                    makeDurationDimensionGroup(DEFAULT_INTERVALS)
                }
                else -> TODO("error bad dim group")
            }
        } else {
            // Tier computation replaces any declared cases. A builder without a tierComputer
            // throws AssertionError on this path rather than recording an issue.
            val sqlCases = if (tiers != null || type == LookmlFieldType.TIER) {
                val nonNullTierComputer = tierComputer ?: throw AssertionError("must provide tier computer")
                // Style defaults to "classic" and SQL defaults to the table column with the
                // field's own name, for example ${TABLE}.age for "age".
                nonNullTierComputer.computeTier(
                    errorCollector,
                    styleName ?: "classic",
                    sql ?: "\${TABLE}.$localName",
                    fileAndLineNumber,
                    tiers
                )
            } else {
                sqlCases
            }
            // A plain field has no creator and is not nested within a location, so the last two
            // arguments are null and false.
            makeField(
                localName,
                type,
                sqlCases,
                alphaSort,
                sql,
                aliases,
                isFilter,
                isMeasure,
                hidden,
                label,
                groupLabel,
                groupItemLabel,
                null,
                false
            )
        }

    }
}
