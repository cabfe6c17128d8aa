/*
 * Maps each LookML date part to the SQL that computes it, built by dialect calls inside lambdas
 * that run with an Sql object as receiver. Each public get*Sql method wraps its arguments in a
 * fresh Sql and runs the raw or select lambda. When select is null, the raw SQL is also the select
 * SQL. Whether select exists decides isTimeframe. That in turn sets the filter type, the filter
 * category and whether filters compare transformed values.
 */
package com.valdavio.lookml_common

import com.valdavio.dialects.HTDialect
import org.apache.calcite.avatica.util.TimeUnitRange
import org.apache.calcite.sql.type.SqlTypeName

/**
 * How each date part of a LookML time field (the DATE* LookmlFieldTypes, by the same names) is
 * written in SQL through an HTDialect, typed for Calcite, filtered and rolled up. The raw SQL keeps
 * a timestamp (or the part's own value); the select SQL is what a query shows. A part with a
 * timeUnitRange is a FLOOR of the timestamp at that unit; rollupFromDateType is the finer type
 * whose truncated value it can be computed from.
 */
enum class DateType(
    val timeUnitRange: TimeUnitRange?,
    private val rollupFrom: String?,
    val sqlSelectType: SqlTypeName,
    private val raw: Sql.() -> String,
    private val select: (Sql.() -> String)? = null,
) {
    /**
     * The untruncated value: sql passes through unchanged, and it has neither a unit nor a roll-up
     * source.
     */
    DATE_RAW(null, null, SqlTypeName.TIMESTAMP, { sql }),
    /**
     * DATETIME and DATE_TIME render the same SQL and differ only in name.
     */
    DATETIME(TimeUnitRange.SECOND, "DATE_SECOND", SqlTypeName.VARCHAR, { d.sqlDateTruncSecond(sql, dt) }, { d.sqlDateTime(sql, dt) }),
    DATE_TIME(TimeUnitRange.SECOND, "DATE_SECOND", SqlTypeName.VARCHAR, { d.sqlDateTruncSecond(sql, dt) }, { d.sqlDateTime(sql, dt) }),
    DATE_SECOND(TimeUnitRange.SECOND, "DATE_SECOND", SqlTypeName.VARCHAR, { d.sqlDateTruncSecond(sql, dt) }, { d.sqlDateSecond(sql, dt) }),
    DATE_MILLISECOND(TimeUnitRange.MILLISECOND, "DATE_MILLISECOND", SqlTypeName.VARCHAR, { d.sqlDateTruncMillisecond(sql, dt) }, { d.sqlDateMillisecond(sql, dt) }),
    DATE_MILLISECOND2(null, "DATE_MILLISECOND", SqlTypeName.VARCHAR, { xMs(2) }, { d.sqlDateMillisecond(xMs(2), dt) }),
    DATE_MILLISECOND4(null, "DATE_MILLISECOND", SqlTypeName.VARCHAR, { xMs(4) }, { d.sqlDateMillisecond(xMs(4), dt) }),
    DATE_MILLISECOND5(null, "DATE_MILLISECOND", SqlTypeName.VARCHAR, { xMs(5) }, { d.sqlDateMillisecond(xMs(5), dt) }),
    DATE_MILLISECOND8(null, "DATE_MILLISECOND", SqlTypeName.VARCHAR, { xMs(8) }, { d.sqlDateMillisecond(xMs(8), dt) }),
    DATE_MILLISECOND10(null, "DATE_MILLISECOND", SqlTypeName.VARCHAR, { xMs(10) }, { d.sqlDateMillisecond(xMs(10), dt) }),
    DATE_MILLISECOND20(null, "DATE_MILLISECOND", SqlTypeName.VARCHAR, { xMs(20) }, { d.sqlDateMillisecond(xMs(20), dt) }),
    DATE_MILLISECOND25(null, "DATE_MILLISECOND", SqlTypeName.VARCHAR, { xMs(25) }, { d.sqlDateMillisecond(xMs(25), dt) }),
    DATE_MILLISECOND40(null, "DATE_MILLISECOND", SqlTypeName.VARCHAR, { xMs(40) }, { d.sqlDateMillisecond(xMs(40), dt) }),
    DATE_MILLISECOND50(null, "DATE_MILLISECOND", SqlTypeName.VARCHAR, { xMs(50) }, { d.sqlDateMillisecond(xMs(50), dt) }),
    DATE_MILLISECOND100(null, "DATE_MILLISECOND", SqlTypeName.VARCHAR, { xMs(100) }, { d.sqlDateMillisecond(xMs(100), dt) }),
    DATE_MILLISECOND125(null, "DATE_MILLISECOND", SqlTypeName.VARCHAR, { xMs(125) }, { d.sqlDateMillisecond(xMs(125), dt) }),
    DATE_MILLISECOND200(null, "DATE_MILLISECOND", SqlTypeName.VARCHAR, { xMs(200) }, { d.sqlDateMillisecond(xMs(200), dt) }),
    DATE_MILLISECOND250(null, "DATE_MILLISECOND", SqlTypeName.VARCHAR, { xMs(250) }, { d.sqlDateMillisecond(xMs(250), dt) }),
    DATE_MILLISECOND500(null, "DATE_MILLISECOND", SqlTypeName.VARCHAR, { xMs(500) }, { d.sqlDateMillisecond(xMs(500), dt) }),
    DATE_MICROSECOND(TimeUnitRange.MICROSECOND, "DATE_MICROSECOND", SqlTypeName.VARCHAR, { d.sqlDateTruncMicrosecond(sql, dt) }, { d.sqlDateMicrosecond(sql, dt) }),
    DATE_MINUTE(TimeUnitRange.MINUTE, "DATE_MINUTE", SqlTypeName.VARCHAR, { d.sqlDateTruncMinute(sql, dt) }, { d.sqlDateMinute(sql, dt) }),
    DATE_MINUTE2(null, "DATE_MINUTE", SqlTypeName.VARCHAR, { xMin(2) }, { d.sqlDateMinute(xMin(2), dt) }),
    DATE_MINUTE3(null, "DATE_MINUTE", SqlTypeName.VARCHAR, { xMin(3) }, { d.sqlDateMinute(xMin(3), dt) }),
    DATE_MINUTE4(null, "DATE_MINUTE", SqlTypeName.VARCHAR, { xMin(4) }, { d.sqlDateMinute(xMin(4), dt) }),
    DATE_MINUTE5(null, "DATE_MINUTE", SqlTypeName.VARCHAR, { xMin(5) }, { d.sqlDateMinute(xMin(5), dt) }),
    DATE_MINUTE6(null, "DATE_MINUTE", SqlTypeName.VARCHAR, { xMin(6) }, { d.sqlDateMinute(xMin(6), dt) }),
    DATE_MINUTE10(null, "DATE_MINUTE", SqlTypeName.VARCHAR, { xMin(10) }, { d.sqlDateMinute(xMin(10), dt) }),
    DATE_MINUTE12(null, "DATE_MINUTE", SqlTypeName.VARCHAR, { xMin(12) }, { d.sqlDateMinute(xMin(12), dt) }),
    DATE_MINUTE15(null, "DATE_MINUTE", SqlTypeName.VARCHAR, { xMin(15) }, { d.sqlDateMinute(xMin(15), dt) }),
    DATE_MINUTE20(null, "DATE_MINUTE", SqlTypeName.VARCHAR, { xMin(20) }, { d.sqlDateMinute(xMin(20), dt) }),
    DATE_MINUTE30(null, "DATE_MINUTE", SqlTypeName.VARCHAR, { xMin(30) }, { d.sqlDateMinute(xMin(30), dt) }),
    DATE_HOUR(TimeUnitRange.HOUR, "DATE_HOUR", SqlTypeName.VARCHAR, { d.sqlDateTruncHour(sql, dt) }, { d.sqlDateHour(sql, dt) }),
    DATE_HOUR2(null, "DATE_HOUR", SqlTypeName.VARCHAR, { xHour(2) }, { d.sqlDateHour(xHour(2), dt) }),
    DATE_HOUR3(null, "DATE_HOUR", SqlTypeName.VARCHAR, { xHour(3) }, { d.sqlDateHour(xHour(3), dt) }),
    DATE_HOUR4(null, "DATE_HOUR", SqlTypeName.VARCHAR, { xHour(4) }, { d.sqlDateHour(xHour(4), dt) }),
    DATE_HOUR6(null, "DATE_HOUR", SqlTypeName.VARCHAR, { xHour(6) }, { d.sqlDateHour(xHour(6), dt) }),
    DATE_HOUR8(null, "DATE_HOUR", SqlTypeName.VARCHAR, { xHour(8) }, { d.sqlDateHour(xHour(8), dt) }),
    DATE_HOUR12(null, "DATE_HOUR", SqlTypeName.VARCHAR, { xHour(12) }, { d.sqlDateHour(xHour(12), dt) }),
    /**
     * DATE and DATE_DATE are the only timeframes whose select type is DATE.
     */
    DATE(TimeUnitRange.DAY, "DATE_DATE", SqlTypeName.DATE, { d.sqlDateTruncToTimestamp(sql, dt) }, { d.sqlDateDay(sql, dt) }),
    DATE_DATE(TimeUnitRange.DAY, "DATE_DATE", SqlTypeName.DATE, { d.sqlDateTruncToTimestamp(sql, dt) }, { d.sqlDateDay(sql, dt) }),
    /**
     * Week timeframes pass weekOffset to the dialect, and DATE_WEEK and DATE_MWEEK render
     * identically.
     */
    DATE_WEEK(null, "DATE_DATE", SqlTypeName.VARCHAR, { d.sqlDateTruncWeek(sql, weekOffset, dt) }, { d.sqlDateWeek(sql, weekOffset, dt) }),
    DATE_MWEEK(null, "DATE_DATE", SqlTypeName.VARCHAR, { d.sqlDateTruncWeek(sql, weekOffset, dt) }, { d.sqlDateWeek(sql, weekOffset, dt) }),
    DATE_MONTH(TimeUnitRange.MONTH, "DATE_MONTH", SqlTypeName.VARCHAR, { d.sqlDateTruncMonth(sql, dt) }, { d.sqlDateMonth(sql, dt) }),
    /**
     * DATE_QUARTER and DATE_YEAR roll up from DATE_MONTH, not from themselves, and their select
     * calls take no datatype.
     */
    DATE_QUARTER(TimeUnitRange.QUARTER, "DATE_MONTH", SqlTypeName.VARCHAR, { d.sqlDateTruncQuarter(sql, dt) }, { d.sqlDateQuarter(sql) }),
    DATE_YEAR(TimeUnitRange.YEAR, "DATE_MONTH", SqlTypeName.INTEGER, { d.sqlDateTruncYear(sql, dt) }, { d.sqlDateYear(sql) }),
    /**
     * The fiscal truncation gets the offset directly, while the label is the calendar quarter of
     * the shifted date.
     */
    DATE_FISCAL_QUARTER(null, "DATE_MONTH", SqlTypeName.VARCHAR,
        { d.sqlDateTruncFiscalQuarter(sql, fiscalMonthOffset, dt) }, { d.sqlDateQuarter(fiscalShifted()) }),
    DATE_FISCAL_YEAR(null, "DATE_MONTH", SqlTypeName.INTEGER,
        { d.sqlDateTruncFiscalYear(sql, fiscalMonthOffset, dt) }, { d.sqlDateYear(fiscalShifted()) }),
    /**
     * From here on no entry has a select form, so each is a part, not a timeframe: it filters on
     * its own value with its own type.
     */
    DATE_TIME_OF_DAY(null, "DATE_MINUTE", SqlTypeName.VARCHAR, { d.sqlDateTOD(sql, dt) }),
    DATE_HOUR_OF_DAY(null, "DATE_HOUR", SqlTypeName.INTEGER, { d.sqlDateHourOfDay(sql, dt) }),
    DATE_DAY_OF_MONTH(null, "DATE_DATE", SqlTypeName.INTEGER, { d.sqlDateDOM(sql) }),
    DATE_DAY_OF_YEAR(null, "DATE_DATE", SqlTypeName.INTEGER, { d.sqlDateDOY(sql) }),
    DATE_DAY_OF_WEEK(null, "DATE_DATE", SqlTypeName.VARCHAR, { d.sqlDateDOWName(sql, dt) }),
    DATE_DAY_OF_WEEK_INDEX(null, "DATE_DATE", SqlTypeName.INTEGER, { d.sqlDateDowIndex(sql, weekOffset, dt) }),
    /**
     * weekOffset reaches this dialect call as a string.
     */
    DATE_WEEK_OF_YEAR(null, "DATE_DATE", SqlTypeName.INTEGER, { d.sqlWeekOfYear(sql, weekOffset.toString()) }),
    DATE_MONTH_NAME(null, "DATE_MONTH", SqlTypeName.VARCHAR, { d.sqlDateMonthName(sql) }),
    DATE_MONTH_NUM(null, "DATE_MONTH", SqlTypeName.INTEGER, { d.sqlDateMonthNum(sql) }),
    DATE_MONTH_NUMBER(null, "DATE_MONTH", SqlTypeName.INTEGER, { d.sqlDateMonthNum(sql) }),
    DATE_FISCAL_MONTH_NUM(null, "DATE_MONTH", SqlTypeName.INTEGER, { d.sqlDateMonthNum(fiscalShifted()) }),
    DATE_FISCAL_MONTH_NUMBER(null, "DATE_MONTH", SqlTypeName.INTEGER, { d.sqlDateMonthNum(fiscalShifted()) }),
    /**
     * Built by quarterOfYear from the month number, not by a single dialect call.
     */
    DATE_QUARTER_OF_YEAR(null, "DATE_MONTH", SqlTypeName.VARCHAR, { quarterOfYear(sql) }),
    DATE_FISCAL_QUARTER_OF_YEAR(null, "DATE_MONTH", SqlTypeName.VARCHAR, { quarterOfYear(fiscalShifted()) });

    /**
     * The filter category that fieldTypeEquivalentForFilter picks from.
     */
    enum class FilterFieldType { STRING, INTEGER, DATE }

    /** The arguments of one SQL rendering. dt is the field's datatype, as the dialect gets it. */
    class Sql(val d: HTDialect, val sql: String, val weekOffset: Int, val fiscalMonthOffset: Int, val dt: String) {
        /**
         * Each helper passes n, with sql and dt, to the matching sqlDateX* dialect call;
         * DATE_HOUR6 passes 6.
         */
        fun xMs(n: Int) = d.sqlDateXMillisecond(sql, n, dt)
        fun xMin(n: Int) = d.sqlDateXMinute(sql, n, dt)
        fun xHour(n: Int) = d.sqlDateXHour(sql, n, dt)

        /** The date moved forward by the fiscal offset, so that its calendar parts are fiscal parts. */
        fun fiscalShifted() = if (fiscalMonthOffset == 0) sql else d.sqlDateAdd(sql, "month", fiscalMonthOffset.toString(), dt)

        /**
         * Computes floor((month + 2) / 3) and prefixes Q: month 5 gives floor(7/3) = 2, so Q2, and
         * month 12 gives Q4. Through fiscalShifted with an offset of 3, an October date becomes
         * January and so gives Q1.
         */
        fun quarterOfYear(date: String) = d.sqlConcat(
            d.quoteLiteral("Q"),
            d.sqlCastToString(d.sqlFloorToInt("(" + d.sqlDateMonthNum(date) + " + 2) / 3")),
        )
    }

    /** A timeframe (a truncated timestamp) filters on its raw value; a part filters on its value. */
    val isTimeframe: Boolean get() = select != null || this == DATE_RAW
    /**
     * Timeframes filter as TIMESTAMP on their raw, truncated value; parts filter with their select
     * type.
     */
    val sqlFilterType: SqlTypeName get() = if (isTimeframe) SqlTypeName.TIMESTAMP else sqlSelectType
    /**
     * True when filtering needs a different type than selecting. DATE_MONTH (VARCHAR against
     * TIMESTAMP) gives true; DATE_RAW and DATE_HOUR_OF_DAY give false.
     */
    val preserveTypesChangesType: Boolean get() = sqlSelectType != sqlFilterType
    val filterTransformedValue: Boolean get() = !isTimeframe
    /**
     * Looked up by name on each read. Every name given above exists, DATE_RAW gives null, and base
     * units such as DATE_MONTH name themselves.
     */
    val rollupFromDateType: DateType? get() = rollupFrom?.let { valueOf(it) }
    val fieldTypeEquivalentForFilter: FilterFieldType
        get() = when {
            // Checked first, so DATE_YEAR filters as a date even though it selects an INTEGER.
            // DATE_HOUR_OF_DAY filters as an integer and DATE_DAY_OF_WEEK as a string.
            isTimeframe -> FilterFieldType.DATE
            sqlSelectType == SqlTypeName.INTEGER -> FilterFieldType.INTEGER
            else -> FilterFieldType.STRING
        }

    /**
     * Each call builds a new Sql from its arguments; nothing is kept between calls.
     */
    fun getRawSql(htDialect: HTDialect, sql: String, weekOffset: Int, fiscalMonthOffset: Int, datatype: String): String =
        Sql(htDialect, sql, weekOffset, fiscalMonthOffset, datatype).raw()

    fun getSelectSql(htDialect: HTDialect, sql: String, weekOffset: Int, fiscalMonthOffset: Int, datatype: String): String =
        Sql(htDialect, sql, weekOffset, fiscalMonthOffset, datatype).let { (select ?: raw).invoke(it) }

    /** A `${field::string}` reference: the select form, cast to a string where it is not one. */
    fun getStringReferenceSql(htDialect: HTDialect, sql: String, weekOffset: Int, fiscalMonthOffset: Int, datatype: String): String {
        val selectSql = getSelectSql(htDialect, sql, weekOffset, fiscalMonthOffset, datatype)
        // DATE_YEAR (INTEGER) and DATE (DATE) are cast; DATE_MONTH, already VARCHAR, is returned
        // as is.
        return if (sqlSelectType == SqlTypeName.VARCHAR) selectSql else htDialect.sqlCastToString(selectSql)
    }

    /** No part groups by other SQL than it selects (hasGroupByOverride is false for every part). */
    fun getGroupBySql(htDialect: HTDialect, sql: String, weekOffset: Int, fiscalMonthOffset: Int, datatype: String): String =
        getSelectSql(htDialect, sql, weekOffset, fiscalMonthOffset, datatype)

    @Suppress("UNUSED_PARAMETER")
    fun hasGroupByOverride(htDialect: HTDialect, weekOffset: Int): Boolean = false
}
