/*
 * Lists the field types a LookML model can declare, each tagged with a base type, an optional
 * distinct counterpart, aggregate and filtering flags and, for multi-unit timeframes, a unit
 * count. Most other traits (fiscal, date-based, millisecond, compatible timeframe, hierarchical
 * timeframe, date type) are derived from the constant's name when the enum is initialized, so
 * renaming or adding a constant can change them. Per-type methods turn these traits into filter
 * expressions, reference rules, spreadsheet formats, fill styles, time intervals and fixed value
 * lists. The companion object maps timeframes and intervals back to constants by building their
 * names.
 */
package com.valdavio.lookml_common

import com.valdavio.aragonite.interfaces.Field
import com.valdavio.aragonite.model.UnLocalizedString
import com.valdavio.dialects.HTDialect
import com.valdavio.lookml_common.LookmlObjectTypes.ReferenceType
import java.time.LocalDate
import java.time.Month
import kotlin.math.ceil

/**
 * The second parameter names the distinct counterpart used for symmetric aggregation, and
 * timeXUnits is the number of units one bucket spans, read by filterStringForValue and
 * timeInterval.
 */
enum class LookmlFieldType(
    val baseType: LookmlFieldBaseType,
    val symAggEquivalentType: LookmlFieldType? = null,
    val isBuiltInNumericAggregate: Boolean = false,
    val supportsFiltering: Boolean = true,
    val timeXUnits: Int? = null
) {
    NUMBER(LookmlFieldBaseType.NUMBER),
    MAX(LookmlFieldBaseType.NUMBER, isBuiltInNumericAggregate = true),
    MIN(LookmlFieldBaseType.NUMBER, isBuiltInNumericAggregate = true),
    PERCENTILE_DISTINCT(LookmlFieldBaseType.NUMBER, isBuiltInNumericAggregate = true),
    /**
     * Positional arguments: the second is symAggEquivalentType and the third is
     * isBuiltInNumericAggregate; each distinct entry is declared above the entry that refers to
     * it.
     */
    PERCENTILE(LookmlFieldBaseType.NUMBER, PERCENTILE_DISTINCT, true),
    MEDIAN_DISTINCT(LookmlFieldBaseType.NUMBER, isBuiltInNumericAggregate = true),
    MEDIAN(LookmlFieldBaseType.NUMBER, MEDIAN_DISTINCT, true),
    SUM_DISTINCT(LookmlFieldBaseType.NUMBER, isBuiltInNumericAggregate = true),
    SUM(LookmlFieldBaseType.NUMBER, SUM_DISTINCT, true),
    AVG_DISTINCT(LookmlFieldBaseType.NUMBER, isBuiltInNumericAggregate = true),
    AVERAGE_DISTINCT(LookmlFieldBaseType.NUMBER, isBuiltInNumericAggregate = true),
    /**
     * AVG and AVERAGE both point to AVERAGE_DISTINCT, not to AVG_DISTINCT.
     */
    AVG(LookmlFieldBaseType.NUMBER, AVERAGE_DISTINCT, true),
    AVERAGE(LookmlFieldBaseType.NUMBER, AVERAGE_DISTINCT, true),
    COUNT_DISTINCT(LookmlFieldBaseType.NUMBER, isBuiltInNumericAggregate = true),
    COUNT(LookmlFieldBaseType.NUMBER, COUNT_DISTINCT, true),
    /**
     * With supportsFiltering false, these types never listen to other filters and get an empty
     * list from getUserAttributeFilterTypes.
     */
    PERCENT_OF_TOTAL(LookmlFieldBaseType.NUMBER, isBuiltInNumericAggregate = true, supportsFiltering = false),
    PERCENT_OF_PREVIOUS(LookmlFieldBaseType.NUMBER, isBuiltInNumericAggregate = true, supportsFiltering = false),
    RUNNING_TOTAL(LookmlFieldBaseType.NUMBER, isBuiltInNumericAggregate = true, supportsFiltering = false),
    DISTANCE(LookmlFieldBaseType.NUMBER),
    STRING(LookmlFieldBaseType.STRING),
    UNQUOTED(LookmlFieldBaseType.STRING),
    YESNO(LookmlFieldBaseType.OTHER),
    LOCATION(LookmlFieldBaseType.OTHER),
    LOCATION_BIN_LEVEL(LookmlFieldBaseType.STRING),
    ZIPCODE(LookmlFieldBaseType.STRING),
    TIME(LookmlFieldBaseType.OTHER),
    TURTLE_LOOK(LookmlFieldBaseType.OTHER),
    DATE(LookmlFieldBaseType.DATETIME),
    DATE_DATE(LookmlFieldBaseType.DATETIME),
    DATE_DAY_OF_YEAR(LookmlFieldBaseType.NUMBER),
    DATE_DAY_OF_MONTH(LookmlFieldBaseType.NUMBER),
    DATE_DAY_OF_WEEK(LookmlFieldBaseType.STRING),
    DATE_DAY_OF_WEEK_INDEX(LookmlFieldBaseType.NUMBER),
    DATE_HOUR(LookmlFieldBaseType.DATETIME),
    DATE_HOUR_OF_DAY(LookmlFieldBaseType.NUMBER),
    DATE_MINUTE(LookmlFieldBaseType.DATETIME),
    DATE_MONTH(LookmlFieldBaseType.DATETIME),
    DATE_MONTH_NUM(LookmlFieldBaseType.NUMBER),
    DATE_MONTH_NUMBER(LookmlFieldBaseType.NUMBER),
    DATE_FISCAL_MONTH_NUM(LookmlFieldBaseType.NUMBER),
    DATE_FISCAL_MONTH_NUMBER(LookmlFieldBaseType.NUMBER),
    DATE_MONTH_NAME(LookmlFieldBaseType.STRING),
    DATE_MWEEK(LookmlFieldBaseType.DATETIME),
    DATE_QUARTER(LookmlFieldBaseType.DATETIME),
    DATE_FISCAL_QUARTER(LookmlFieldBaseType.DATETIME),
    DATE_QUARTER_OF_YEAR(LookmlFieldBaseType.STRING),
    DATE_FISCAL_QUARTER_OF_YEAR(LookmlFieldBaseType.STRING),
    /**
     * Its base type is OTHER, and isDateBased, isTimeframe and canTimeFilter all exclude it by
     * name.
     */
    DATE_RAW(LookmlFieldBaseType.OTHER, supportsFiltering = false),
    DATETIME(LookmlFieldBaseType.DATETIME),
    DATE_TIME(LookmlFieldBaseType.DATETIME),
    DATE_SECOND(LookmlFieldBaseType.DATETIME),
    DATE_MILLISECOND(LookmlFieldBaseType.DATETIME),
    DATE_MICROSECOND(LookmlFieldBaseType.DATETIME),
    DATE_TIME_OF_DAY(LookmlFieldBaseType.STRING),
    DATE_WEEK(LookmlFieldBaseType.DATETIME),
    DATE_WEEK_OF_YEAR(LookmlFieldBaseType.NUMBER),
    /**
     * The number after HOUR, MINUTE or MILLISECOND is mirrored in timeXUnits; for example
     * DATE_HOUR6 makes six-hour buckets.
     */
    DATE_HOUR2(LookmlFieldBaseType.DATETIME, timeXUnits = 2),
    DATE_HOUR3(LookmlFieldBaseType.DATETIME, timeXUnits = 3),
    DATE_HOUR4(LookmlFieldBaseType.DATETIME, timeXUnits = 4),
    DATE_HOUR6(LookmlFieldBaseType.DATETIME, timeXUnits = 6),
    DATE_HOUR8(LookmlFieldBaseType.DATETIME, timeXUnits = 8),
    DATE_HOUR12(LookmlFieldBaseType.DATETIME, timeXUnits = 12),
    DATE_MINUTE2(LookmlFieldBaseType.DATETIME, timeXUnits = 2),
    DATE_MINUTE3(LookmlFieldBaseType.DATETIME, timeXUnits = 3),
    DATE_MINUTE4(LookmlFieldBaseType.DATETIME, timeXUnits = 4),
    DATE_MINUTE5(LookmlFieldBaseType.DATETIME, timeXUnits = 5),
    DATE_MINUTE6(LookmlFieldBaseType.DATETIME, timeXUnits = 6),
    DATE_MINUTE10(LookmlFieldBaseType.DATETIME, timeXUnits = 10),
    DATE_MINUTE12(LookmlFieldBaseType.DATETIME, timeXUnits = 12),
    DATE_MINUTE15(LookmlFieldBaseType.DATETIME, timeXUnits = 15),
    DATE_MINUTE20(LookmlFieldBaseType.DATETIME, timeXUnits = 20),
    DATE_MINUTE30(LookmlFieldBaseType.DATETIME, timeXUnits = 30),
    DATE_MILLISECOND2(LookmlFieldBaseType.DATETIME, timeXUnits = 2),
    DATE_MILLISECOND4(LookmlFieldBaseType.DATETIME, timeXUnits = 4),
    DATE_MILLISECOND5(LookmlFieldBaseType.DATETIME, timeXUnits = 5),
    DATE_MILLISECOND8(LookmlFieldBaseType.DATETIME, timeXUnits = 8),
    DATE_MILLISECOND10(LookmlFieldBaseType.DATETIME, timeXUnits = 10),
    DATE_MILLISECOND20(LookmlFieldBaseType.DATETIME, timeXUnits = 20),
    DATE_MILLISECOND25(LookmlFieldBaseType.DATETIME, timeXUnits = 25),
    DATE_MILLISECOND40(LookmlFieldBaseType.DATETIME, timeXUnits = 40),
    DATE_MILLISECOND50(LookmlFieldBaseType.DATETIME, timeXUnits = 50),
    DATE_MILLISECOND100(LookmlFieldBaseType.DATETIME, timeXUnits = 100),
    DATE_MILLISECOND125(LookmlFieldBaseType.DATETIME, timeXUnits = 125),
    DATE_MILLISECOND200(LookmlFieldBaseType.DATETIME, timeXUnits = 200),
    DATE_MILLISECOND250(LookmlFieldBaseType.DATETIME, timeXUnits = 250),
    DATE_MILLISECOND500(LookmlFieldBaseType.DATETIME, timeXUnits = 500),
    DATE_YEAR(LookmlFieldBaseType.DATETIME),
    DATE_FISCAL_YEAR(LookmlFieldBaseType.DATETIME),
    DURATION(LookmlFieldBaseType.OTHER),
    DURATION_YEAR(LookmlFieldBaseType.NUMBER),
    DURATION_QUARTER(LookmlFieldBaseType.NUMBER),
    DURATION_MONTH(LookmlFieldBaseType.NUMBER),
    DURATION_WEEK(LookmlFieldBaseType.NUMBER),
    DURATION_DAY(LookmlFieldBaseType.NUMBER),
    DURATION_HOUR(LookmlFieldBaseType.NUMBER),
    DURATION_MINUTE(LookmlFieldBaseType.NUMBER),
    DURATION_SECOND(LookmlFieldBaseType.NUMBER),
    LIST(LookmlFieldBaseType.OTHER, supportsFiltering = false),
    TIER(LookmlFieldBaseType.STRING);

    /**
     * Name-derived flags; "DATETIME" also starts with "DATE", so DATETIME counts as date-based, as
     * do NUMBER or STRING parts such as DATE_DAY_OF_WEEK.
     */
    val isFiscal: Boolean = name.contains("FISCAL")
    val isDateBased: Boolean = name.startsWith("DATE") && name != "DATE_RAW"
    val isMillisecond: Boolean = name.contains("MILLISECOND")

    fun lookmlName() = name.toLowerCase()

    /**
     * Reads isDateBased and isMillisecond, so it must stay declared after them. Branch order
     * decides overlaps: DATE_HOUR_OF_DAY hits HOUR before DAY, DATE_DAY_OF_YEAR hits DATE before
     * YEAR, DATE_FISCAL_YEAR maps to MONTH, and DATE_WEEK_OF_YEAR falls through to YEAR.
     */
    val compatibleBaseDateType = if (isDateBased) {
        when {
            name.contains("MINUTE") -> TimeFrame.MINUTE
            name.contains("HOUR") -> TimeFrame.HOUR
            name == "DATE_DATE" || name == "DATE" || name.contains("DAY") || name == "DATE_MWEEK" -> TimeFrame.DATE
            name == "DATE_WEEK" -> TimeFrame.WEEK
            name.contains("MONTH") || name.contains("QUARTER") || name == "DATE_FISCAL_YEAR" -> TimeFrame.MONTH
            name.contains("YEAR") -> TimeFrame.YEAR
            // Millisecond and microsecond names must be caught here, before the SECOND branch,
            // which they would also match. A date-based name that matches no branch throws while
            // the enum is being initialized.
            name == "DATE_RAW" || name.contains("MICROSECOND") || isMillisecond -> null
            name == "DATETIME" || name == "DATE_TIME" || name.contains("SECOND") || name == "TIME_OF_DAY" -> TimeFrame.SECOND
            else -> throw AssertionError("Unexpected date timeframe $name for compatibleBaseDateType")
        }
    } else null

    /**
     * Looks for a constant matching the last name segment: DATE_FISCAL_QUARTER tries "QUARTER",
     * DATE_HOUR2 tries "HOUR2", DATETIME tries "DATETIME"; a failed lookup yields null.
     */
    val heirarchicalTimeFrame: LookmlObjectTypes.HeirarchicalTimeFrame? = if (baseType == LookmlFieldBaseType.DATETIME) {
        // the timeframe is presumed to be the last underscore-separated part of the name
        val presumedTfName = name.split("_").last()
        try {
            LookmlObjectTypes.HeirarchicalTimeFrame.valueOf(presumedTfName)
        } catch (e: IllegalArgumentException) {
            null
        }
    } else null

    /**
     * Null when DateType has no constant with exactly this name.
     */
    val dateType: DateType? = try {
        DateType.valueOf(name)
    } catch (e: IllegalArgumentException) {
        null
    }

    /**
     * Only YESNO and LOCATION override the list their base type supplies.
     */
    fun validReferenceTypes(): List<ReferenceType> = when (this) {
        YESNO -> listOf(ReferenceType.STRING, ReferenceType.NUMBER, ReferenceType.BOOLEAN, ReferenceType.UNKNOWN)
        LOCATION -> listOf(ReferenceType.LATITUDE, ReferenceType.LONGITUDE)
        else -> baseType.validReferenceTypes
    }

    /**
     * For LOCATION and fieldName geo this yields "geo::latitude", "geo::longitude", each in double
     * quotes and joined by a comma and space.
     */
    fun formattedValidReferences(fieldName: String): String {
        return validReferenceTypes().map { "\"$fieldName::${it.name.toLowerCase()}\"" }.joinToString(", ")
    }

    /**
     * Builds a filter expression that matches one displayed value of this type. binLevel and
     * htDialect are read only for LOCATION, where htDialect is required whenever binLevel is
     * given.
     */
    fun filterStringForValue(
        value: String?,
        binLevel: Int? = null,
        htDialect: HTDialect? = null
    ): String {
        // Null becomes the keyword NULL for every type, before the base type is checked.
        if (value == null) {
            return "NULL"
        }
        return when (baseType) {
            LookmlFieldBaseType.STRING -> quoteStringFilter(value)
            LookmlFieldBaseType.DATETIME -> {
                // A blank datetime value gives an empty string rather than an expression.
                if (value.isNotBlank()) {
                    when {
                        timeXUnits != null -> {
                            when {
                                // Keeps the first 19 characters, dropping the fraction:
                                // "2020-01-02 03:04:05.250" becomes "2020-01-02 03:04:05 for 1
                                // second". Every entry with timeXUnits is an HOUR, MINUTE or
                                // MILLISECOND name, so the else branch is not reached by the
                                // current entries.
                                isMillisecond -> "${value.take(19)} for 1 second"
                                // DATE_MINUTE15 with "2020-01-02 03:15" gives "2020-01-02 03:15
                                // for 15 minutes".
                                name.contains("MINUTE") -> "$value for $timeXUnits minutes"
                                name.contains("HOUR") -> "$value for $timeXUnits hours"
                                else -> throw AssertionError("Unexpected DATE X type")
                            }
                        }
                        else -> when (this) {
                            DATE_MICROSECOND, DATE_MILLISECOND -> "${value.take(19)} for 1 second"
                            DATE_SECOND -> "$value for 1 second"
                            DATE_MINUTE -> "$value for 1 minute"
                            DATE_HOUR -> "$value for 1 hour"
                            DATE_TIME -> "$value for 1 second"
                            DATE_WEEK -> "$value for 7 days"
                            // "2021" becomes "FY2021".
                            DATE_FISCAL_YEAR -> "FY$value"
                            DATE_QUARTER, DATE_FISCAL_QUARTER -> {
                                // The value must be year and month, such as "2021-08"; "-01" makes
                                // it a full ISO date, and other shapes make LocalDate.parse throw.
                                val date = LocalDate.parse("$value-01")
                                // August: 8 / 3 = 2.67, rounded up to 3, so "2021-08" gives
                                // "2021-Q3", or "FY2021-Q3" for the fiscal quarter.
                                val quarterNumber = ceil(date.month.value.toFloat() / 3).toInt()
                                val dateStr = "${date.year}-Q$quarterNumber"
                                if (this == DATE_FISCAL_QUARTER) "FY$dateStr" else dateStr
                            }
                            else -> value
                        }
                    }
                } else ""
            }
            else -> when (this) {
                LOCATION -> {
                    // The value is expected as two comma-separated numbers; any other count of
                    // parts gives an empty string.
                    val coordinatePair = value.split(",")
                    if (coordinatePair.size == 2) {
                        if (binLevel != null) {
                            if (htDialect != null) {
                                // Each coordinate is parsed as a double and truncated to an int,
                                // so "12.7" becomes 12; a non-numeric part throws here. The
                                // returned bounds are read as two corner pairs.
                                val bounds = htDialect.tileBoundsAsJson(
                                    coordinatePair[0].toDouble().toInt(),
                                    coordinatePair[1].toDouble().toInt(),
                                    binLevel
                                )
                                "inside box from ${bounds[0][0]}, ${bounds[0][1]} to ${bounds[1][0]}, ${bounds[1][1]}"
                            } else {
                                // Reached only when binLevel is set without a dialect to compute
                                // tile bounds.
                                throw AssertionError("Must pass HTDialect if you want to bin")
                            }
                        } else coordinatePair.map { it.toFloatOrNull() ?: "0.0" }.joinToString(",")
                    } else ""
                }
                else -> value
            }
        }
    }

    /**
     * Both types need the same base type and both must support filtering. OTHER types match only
     * themselves: DATE_MONTH can follow DATE_WEEK, but YESNO cannot follow LOCATION.
     */
    fun canListenToFilterOnOtherType(otherFieldType: LookmlFieldType): Boolean {
        return otherFieldType.baseType == baseType &&
                supportsFiltering &&
                otherFieldType.supportsFiltering &&
                (baseType != LookmlFieldBaseType.OTHER || this == otherFieldType)
    }

    fun supportsStringReferences(): Boolean {
        return validReferenceTypes().contains(ReferenceType.STRING)
    }

    fun supportsValueFormatting(): Boolean {
        return baseType == LookmlFieldBaseType.STRING || baseType == LookmlFieldBaseType.NUMBER
    }

    /**
     * && binds tighter than ||, so this is (STRING base and not DATE_TIME_OF_DAY) or YESNO.
     */
    fun getSuggestionsPossible(): Boolean {
        return baseType == LookmlFieldBaseType.STRING && this != DATE_TIME_OF_DAY || this == YESNO
    }

    /**
     * Among built-in numeric aggregates only the three table calculations can reference
     * aggregates, so SUM gives false; any other type except LIST gives true.
     */
    fun canReferenceAggregates(): Boolean {
        return if (isBuiltInNumericAggregate) {
            this == RUNNING_TOTAL || this == PERCENT_OF_PREVIOUS || this == PERCENT_OF_TOTAL
        } else {
            this != LIST
        }
    }

    /**
     * The exclusion list is rebuilt on each read. DATE_HOUR gives true, while DATE_MONTH and the
     * other coarse timeframes give false.
     */
    val canTimeFilter: Boolean
        get() = baseType == LookmlFieldBaseType.DATETIME && this !in listOf(
            DATE_YEAR,
            DATE_FISCAL_YEAR,
            DATE_MONTH,
            DATE_WEEK,
            DATE_MWEEK,
            DATE_QUARTER,
            DATE_FISCAL_QUARTER,
            DATE_DATE,
            DATE,
            DATE_RAW
        )

    fun isDuration(): Boolean = name.startsWith("DURATION")

    /**
     * Also true for COUNT_DISTINCT, which isSymmetricAggregateType does not include.
     */
    fun isDistinct(): Boolean = name.contains("DISTINCT")

    fun isTimeframe(): Boolean = baseType == LookmlFieldBaseType.DATETIME && this != DATE_RAW

    /**
     * YESNO borrows the filter types of the STRING base type; non-filterable types get an empty
     * list.
     */
    fun getUserAttributeFilterTypes(): Collection<String> = when {
        this == YESNO -> LookmlFieldBaseType.STRING.userAttributeFilterTypes
        supportsFiltering -> baseType.userAttributeFilterTypes
        else -> listOf()
    }

    /*
    The interval and step count of one period of this timeframe, or null if it is not a timeframe
     */
    fun timeInterval(): IntervalWithCount? {
        // Millisecond and microsecond types return null here, since their compatibleBaseDateType
        // is null.
        if (baseType != LookmlFieldBaseType.DATETIME || compatibleBaseDateType == null) return null
        // DATE_MWEEK counts 7 units of its DATE interval and the quarters count 3 months;
        // DATE_MINUTE15 gives 15 minutes, and types without timeXUnits give 1.
        val intervalCount = when (name) {
            "DATE_MWEEK" -> 7
            "DATE_QUARTER" -> 3
            "DATE_FISCAL_QUARTER" -> 3
            else -> timeXUnits ?: 1
        }
        // DATE_WEEK is set explicitly, and DATE_FISCAL_YEAR becomes one year, although its
        // compatibleBaseDateType is MONTH.
        val interval = when (this) {
            DATE_WEEK -> Interval.WEEK
            DATE_FISCAL_YEAR -> Interval.YEAR
            else -> Interval.fromTimeFrame(compatibleBaseDateType)
        }
        return IntervalWithCount(interval, intervalCount)
    }

    /*look at field time frame and pick from the 3 buckets*/
    fun getFillStyle(): FillStyle? = when {
        // Coarse datetime types fill as ranges, while second-level and finer types, and DATE_RAW,
        // return null without reaching the enumeration branch.
        baseType == LookmlFieldBaseType.DATETIME -> {
            if (this != DATETIME && this != DATE_TIME && this != DATE_RAW && this != DATE_MICROSECOND && !isMillisecond) FillStyle.RANGE
            else null
        }
        // Here isDateBased covers only NUMBER and STRING date parts such as DATE_DAY_OF_WEEK or
        // DATE_MONTH_NUM, since DATETIME types took the first branch.
        this == YESNO || this == TIER || isDateBased -> FillStyle.ENUMERATION
        else -> null
    }

    fun getDefaultReferenceType(): ReferenceType? {
        return when (baseType) {
            LookmlFieldBaseType.NUMBER -> ReferenceType.NUMBER
            LookmlFieldBaseType.STRING -> ReferenceType.STRING
            LookmlFieldBaseType.DATETIME -> {
                // Plain dates are left UNKNOWN; every other datetime type defaults to STRING
                // references.
                if (this == DATE || this == DATE_DATE) ReferenceType.UNKNOWN
                else ReferenceType.STRING
            }
            LookmlFieldBaseType.OTHER -> {
                if (this == YESNO || this == DATE_RAW) ReferenceType.UNKNOWN
                else null
            }
        }
    }

    /**
     * Returns a spreadsheet number format per timeframe, or null for non-datetime types.
     */
    fun getValueFormatForXlsx(): String? {
        if (baseType != LookmlFieldBaseType.DATETIME) return null
        return if (isMillisecond) {
            "yyyy-mm-dd hh:mm:ss.000"
        } else when (this) {
            DATE_QUARTER, DATE_FISCAL_QUARTER, DATE_MICROSECOND -> null
            else -> {
                // DATE_FISCAL_YEAR maps to MONTH and gives "yyyy-mm"; DATE_HOUR4 gives "yyyy-mm-dd
                // hh"; DATETIME and DATE_SECOND fall to the seconds format.
                when (compatibleBaseDateType) {
                    TimeFrame.YEAR -> "yyyy"
                    TimeFrame.MONTH -> "yyyy-mm"
                    TimeFrame.WEEK, TimeFrame.DATE -> "yyyy-mm-dd"
                    TimeFrame.HOUR -> "yyyy-mm-dd hh"
                    TimeFrame.MINUTE -> "yyyy-mm-dd hh:mm"
                    else -> "yyyy-mm-dd hh:mm:ss"
                }
            }
        }
    }

    /**
     * Null means no expression type is given: measures of STRING, DATETIME or YESNO types, and
     * NUMBER measures that are not built-in aggregates, such as a NUMBER measure, while a SUM
     * measure gives NUMBER.
     */
    fun lexpExpressionReturnType(isMeasure: Boolean, datatype: LookmlObjectTypes.DataType?): LexpType? {
        return when (this) {
            YESNO -> if (isMeasure) null else LexpType.YESNO
            LIST -> LexpType.STRING
            // COUNT types give ANY whether or not they are measures.
            COUNT, COUNT_DISTINCT -> LexpType.ANY
            else -> {
                when (baseType) {
                    LookmlFieldBaseType.STRING -> if (isMeasure) null else LexpType.STRING
                    LookmlFieldBaseType.DATETIME -> {
                        if (isMeasure) null
                        else {
                            // Dates stored as YYYYMMDD or epoch values are typed as numbers,
                            // others as dates.
                            if (datatype == LookmlObjectTypes.DataType.YYYYMMDD || datatype == LookmlObjectTypes.DataType.EPOCH)
                                LexpType.NUMBER else LexpType.DATE
                        }
                    }
                    LookmlFieldBaseType.NUMBER -> if (!isBuiltInNumericAggregate && isMeasure) null else LexpType.NUMBER
                    else -> null
                }
            }
        }
    }

    /**
     * The fixed set of allowed values for types that have one, or null otherwise.
     */
    fun builtInEnumerations(weekStartOffset: Int) = when (this) {
        // Labels and values are the capitalized day names, in the order set by the week start
        // offset.
        DATE_DAY_OF_WEEK -> shiftedDaysOfWeek(weekStartOffset).map {
            Field.AllowedValue(it.first, UnLocalizedString(it.first, false))
        }
        // The value is the shifted index and the label joins index and name: offset 0 gives "0 -
        // Monday" first.
        DATE_DAY_OF_WEEK_INDEX -> shiftedDaysOfWeek(weekStartOffset).map {
            Field.AllowedValue(
                it.second,
                UnLocalizedString("${it.second} - ${it.first}", false)
            )
        }
        // Month constants become "January" through "December".
        DATE_MONTH_NAME -> Month.values().map {
            val name = it.name.toLowerCase().capitalize()
            Field.AllowedValue(name, UnLocalizedString(name, false))
        }
        DATE_QUARTER_OF_YEAR, DATE_FISCAL_QUARTER_OF_YEAR -> 1.rangeTo(4).map {
            val name = "Q${it}"
            Field.AllowedValue(name, UnLocalizedString(name, false))
        }
        YESNO -> listOf(
            Field.AllowedValue("Yes", UnLocalizedString("Yes", false)),
            Field.AllowedValue("No", UnLocalizedString("No", false))
        )
        else -> null
    }

    /**
     * Shifts each index by the week start: with offset 6, Sunday becomes (6 - 6 + 7) % 7 = 0 and
     * Monday (0 - 6 + 7) % 7 = 1, so sorting puts Sunday first. The +7 keeps results non-negative
     * for offsets from 0 to 7.
     */
    private fun shiftedDaysOfWeek(weekStartOffset: Int): List<Pair<String, Int>> {
        return DAYS_OF_WEEK_INDEXES.map { daysOfWeekIndex ->
            daysOfWeekIndex.key.capitalize() to (daysOfWeekIndex.value - weekStartOffset + 7) % 7
        }.sortedBy { it.second }
    }

    /**
     * Only these two depend on row order, so re-sorting requires their values to be recomputed.
     */
    fun getRequiresRefreshOnSort(): Boolean {
        return this == PERCENT_OF_PREVIOUS || this == RUNNING_TOTAL
    }

    fun getSortable(): Boolean {
        return this != LIST && this != TURTLE_LOOK
    }

    /**
     * Only SUM and AVG/AVERAGE types, distinct or not; MEDIAN, PERCENTILE and COUNT are not
     * included.
     */
    fun getCastLexpExpresionToDouble(): Boolean {
        return (this == SUM || this == SUM_DISTINCT || this == AVG || this == AVG_DISTINCT || this == AVERAGE || this == AVERAGE_DISTINCT)
    }

    enum class LexpType {
        STRING, YESNO, NUMBER, DATE, ANY
    }

    enum class FillStyle { ENUMERATION, RANGE }

    data class IntervalWithCount(val interval: Interval, val count: Int)

    companion object {
        /**
         * Matches commas, quote marks or ampersands, leading whitespace, whitespace at the end, or
         * any of - ^ % _.
         */
        private val SHOULD_QUOTE_REGEX = "([,'\"&]+)|(^\\s+)|(\\s\$)|[-^%_]+".toRegex()

        /**
         * Monday is index 0 and Sunday 6, before any week start shift.
         */
        val DAYS_OF_WEEK_INDEXES: Map<String, Int> =
            mapOf(
                "monday" to 0,
                "tuesday" to 1,
                "wednesday" to 2,
                "thursday" to 3,
                "friday" to 4,
                "saturday" to 5,
                "sunday" to 6
            )

        private fun quoteStringFilter(strValue: String): String {
            return when {
                // An empty string becomes the EMPTY keyword.
                strValue.isEmpty() -> "EMPTY"
                // Literal text equal to null or empty in any case is wrapped in quotes so it is
                // not read as those keywords.
                strValue.toLowerCase() == "null" || strValue.toLowerCase() == "empty" -> "\"$strValue\""
                // For example a,b becomes "a,b" with the surrounding quotes added, and a"b becomes
                // "a\"b".
                strValue.contains(SHOULD_QUOTE_REGEX) -> {
                    "\"" + strValue
                        // each backslash becomes four backslashes, each quote gets a leading backslash
                        .replace("\\", "\\\\\\\\")
                        .replace("\"", "\\\"") + "\""
                }
                else -> strValue
            }
        }

        fun isRequiresDistinctKeyType(type: LookmlFieldType?): Boolean {
            // COUNT_DISTINCT is added on top of the symmetric aggregate types; null gives false.
            return type == COUNT_DISTINCT || isSymmetricAggregateType(type)
        }

        fun isSymmetricAggregateType(type: LookmlFieldType?): Boolean {
            return when (type) {
                SUM_DISTINCT, AVERAGE_DISTINCT, AVG_DISTINCT, MEDIAN_DISTINCT, PERCENTILE_DISTINCT -> true
                else -> false
            }
        }

        /**
         * Folds the AVG aliases into the AVERAGE spellings; every other type keeps its own name.
         */
        fun normalizedName(ft: LookmlFieldType) =
            when (ft) {
                AVG -> "AVERAGE"
                AVG_DISTINCT -> "AVERAGE_DISTINCT"
                else -> ft.name
            }

        /**
         * TimeFrame.MONTH maps to DATE_MONTH; a timeframe with no matching DATE_ constant makes
         * valueOf throw IllegalArgumentException.
         */
        fun fromTimeframe(tf: TimeFrame): LookmlFieldType {
            return when (tf) {
                TimeFrame.YESNO -> YESNO
                else -> LookmlFieldType.valueOf("DATE_${tf.name}")
            }
        }

        /**
         * Builds the DURATION_ name from the interval, so an interval without such a constant
         * throws IllegalArgumentException.
         */
        fun fromInterval(iv: Interval): LookmlFieldType {
            return LookmlFieldType.valueOf("DURATION_${iv.name}")
        }
    }
}
