package com.valdavio.dialects;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Per-dialect hooks. Methods that return Boolean rather than boolean may return null, and unboxing
 * a null Boolean throws NullPointerException.
 */
public interface HTDialect {
  /**
   * Return a database object quoting character
   */
  String dbObjectQuoteChar();
  
  String groupStyle();
  
  String orderByStyle();
  
  /**
   * Boxed result. Check for null before using it in a condition.
   */
  Boolean appendsContextComments();
  
  String subtotalStrategy();
  
  Boolean subtotalsCanIncludeTotals();
  
  String dialectName();
  
  /**
   * The single-argument form exists alongside the overload below that takes a strict flag.
   * Implementations define how the two differ.
   */
  String quoteLiteral(String literal);
  
  String quoteLiteral(String literal, boolean strict);
  
  boolean escapesQuotesWithBackslashes();
  
  String quoteTableName(String tableName);
  
  String fullyQualifiedTableName(String database, String schema, String tableName);
  
  String databaseColumnTypeToLookerFieldType(String databaseColumnType);
  
  String sqlTableAlias(String tableName, String tableAlias);
  
  String sqlDateIsNotUnset(String x);
  
  String sqlYesnoGenerateConditionNo(String columndefinition);
  
  String sqlStringLength(String x);
  
  String sqlAbs(String x);
  
  String sqlCeiling(String x);
  
  String sqlFloor(String x);
  
  String sqlExp(String x);
  
  String sqlRound(String x, int s);
  
  String sqlRand();
  
  String sqlSqrt(String x);
  
  String sqlStringPosition(String item, String source);
  
  String sqlStringMakeInComparison(String left, List<String> values, boolean useInAndOrderParens);
  
  boolean supportsCaseSensitive();
  
  boolean hasDateDatatypeSensitivity();
  
  String sqlCountDistinctOverload(String distinctKey, String sqlCondition, boolean approximate);
  
  String sqlCountDistinct(String distinctKey, boolean approximate);
  
  String sqlDivideNonInteger(String top, String bottom);
  
  String sqlCastToDouble(String x);
  
  String sqlCastToInteger(String x);
  
  String sqlCastToString(String x);
  
  /**
   * Returns SQL function/keyword that datbase dialect uses for estimated percentiles calculations.
   *
   * @return SQL function/keyword that datbase dialect uses for estimated percentiles calculations.
   */
  String sqlDistinctPercentilesPrefixForQuery();
  
  /**
   * Return the sql needed to parameterize a distinct aggregation
   */
  String sqlSumDistinct(String sqlKey, String sqlCondition, int sqlPrecision, String sqlExpression);
  
  /**
   * Return the sql needed to parameterize a distinct aggregation
   */
  String sqlAvgDistinct(String sqlKey, String sqlCondition, int sqlPrecision, String sqlExpression);
  
  /**
   * Returns true is dialect uses the typed query timezones, false otherwise.
   *
   * @return true is dialect uses the typed query timezones, false otherwise.
   */
  boolean usesTypedQueryTimezones();
  
  String sqlNowAtDbTimeZone();
  
  String sqlNowAtQueryTimezone(String queryTimezone, String typeTimezone);
  
  String sqlTimezoneQueryDateToDbDate(String sqlQueryDate, String queryTimezone, String typeTimezone, String typeFmt);
  
  String sqlTimezoneDbDateToQueryDate(String sqlQueryDate, String queryTimezone, String typeTimezone, String typeFmt);
  
  String sqlConstantDate(String dateString);
  
  String sqlStringToTimestamp(String sqlExpr);
  
  String sqlStringToDate(String sqlExpr);
  
  String sqlOverrideGroupExpressionForType(String value, String datatype, Integer precision);
  
  String sqlTimestampStringFromParts(String sqlTimezone);
  
  /**
   * Overloads the one-argument form above by arity only, so both must be implemented.
   */
  String sqlTimestampStringFromParts(
      String millis, String seconds, String minutes, String hours, String days, String months);
  
  /**
   * Varargs: a caller may pass no arguments, and the implementation then receives an empty array,
   * not null.
   */
  String sqlTimestampFromParts(String... args);
  
  String sqlBetweenDates(String sqlField, String sqlStart, String sqlEnd);
  
  String dateToDbDate(String dateString);
  
  String sqlWeekOfYear(String sqlKey, String weekStart);
  
  String sqlPreviousWeekDay(String date, String dow, String weekStart);
  
  String sqlDateToYYYYMMDD(String sqlDate, String dialectName);
  
  String sqlDateYYYYMMDDToDate(String sqlDate);
  
  String sqlTransformDatatypeDate(String sqlKey, Boolean option);
  
  String sqlRawTimestampTransform(String sqlKey, String typeTimezone);
  
  String sqlDateDowIndex(String sqlExpression, int dow, String timezone);
  
  List<String> validJoinTypes();
  
  String sqlJoinType(String type);
  
  String sqlAs();
  
  String sqlFloorToZero(String x);
  
  /**
   * Return the sql needed to add a timeframe to a date.
   */
  String sqlDateAdd(String sqlKey, String typeTimeframe, String sqlAmount, String typeTimezone);
  
  /**
   * Return the sql needed to compute the difference between two dates in a certain timeframe.
   */
  String sqlDateDiff(String sqlStart, String sqlEnd, String typeTimeframe, String typeTimezone);
  
  /**
   * Return the sql needed to catch quarter date offsets
   */
  String sqlQuarterAdd(String sqlKey, int skipWeeks, String typeTimezone);
  
  String sqlDateQuarter(String sqlKey);
  
  boolean supportsMilliseconds();
  
  String sqlDateMillisecond(String sqlKey, String typeTimezone);
  
  String sqlDateXMillisecond(String sqlKey, int typeHertz, String typeTimezone);
  
  String sqlDateTime(String sqlKey, String typeTimezone);
  
  String sqlDateDOWName(String sqlKey, String typeTimezone);
  
  String sqlDateDOM(String sqlKey);
  
  String sqlDateTruncMillisecond(String sqlKey, String typeTimezone);
  
  String sqlDateMicrosecond(String sqlKey, String typeTimezone);
  
  String sqlDateTruncMicrosecond(String sqlKey, String typeTimezone);
  
  String sqlDateDay(String sqlKey, String typeTimezone);
  
  String sqlDateDayAsChar(String sqlKey, String typeTimezone);
  
  String sqlDateTruncToDate(String sqlKey, String typeTimezone);
  
  String sqlDateTruncToTimestamp(String sqlKey, String typeTimezone);
  
  String sqlDateSecond(String sqlKey, String typeTimezone);
  
  String sqlDateTruncSecond(String sqlKey, String typeTimezone);
  
  String sqlDateMinute(String sqlKey, String typeTimezone);
  
  String sqlDateXMinute(String sqlKey, int typeHertz, String typeTimezone);
  
  String sqlDateTruncMinute(String sqlKey, String typeTimezone);
  
  String sqlDateHour(String sqlKey, String typeTimezone);
  
  String sqlDateXHour(String sqlKey, int typeHertz, String typeTimezone);
  
  String sqlDateTruncHour(String sqlKey, String typeTimezone);
  
  String sqlDateWeek(String sqlKey, int skipWeekDay, String typeTimezone);
  
  String sqlDateTruncWeek(String sqlKey, int skipWeekDay, String typeTimezone);
  
  String sqlDateMonth(String sqlKey, String typeTimezone);
  
  String sqlDateMonthNum(String sqlKey);
  
  String sqlDateTruncMonth(String sqlKey, String typeTimezone);
  
  String sqlDateTruncMonthFiscalOffset(String sqlKey, int typeOffset, String typeTimezone);
  
  String sqlDateTruncQuarter(String sqlKey, String typeTimezone);
  
  String sqlEpochToDate(String sqlKey, String typeTimezone);
  
  String sqlDateToEpoch(String sqlKey);
  
  String sqlDatetimeToTimestamp(String sqlKey);
  
  String sqlTimestampToDatetime(String sqlKey);
  
  String sqlMedian(String sqlKey);
  
  String sqlMedian(String sqlKey, String sqlCondition);
  
  String sqlPercentile(String aggSql, double percentile);
  
  String sqlPercentile(String aggSql, double percentile, String sqlCondition);
  
  String sqlLpad(String x, int count, String padChar);
  
  String sqlStrReplace(String NormalizeArgs, String find, String replace);
  
  String sqlCastToDecimal(String x, int precision);
  
  String sqlCastToDecimal(String x, int precision, int scale);
  
  String sqlDateTruncFiscalQuarter(String sqlKey, int typeOffset, String typeTimezone);
  
  String sqlDateYear(String sqlKey);
  
  String sqlDateTOD(String sqlKey, String typeTimezone);
  
  String sqlDateDOY(String sqlKey);
  
  String sqlDateHourOfDay(String sqlKey, String typeTimezone);
  
  String sqlDateTruncYear(String sqlKey, String typeTimezone);
  
  String sqlDateTruncFiscalYear(String sqlKey, int typeOffset, String typeTimezone);
  
  String sqlDateMonthName(String sqlKey);
  
  String sqlToYesNo(String sql);
  
  String sqlFromNothing();
  
  String sqlMod(String numerator, String denominator);
  
  /**
   * The varargs may be empty, as with sqlConcat and sqlCoalesce below.
   */
  String sqlConcatWs(String separator, String... args);
  
  String sqlConcat(String... args);
  
  String sqlLower(String arg);
  
  String sqlUpper(String arg);
  
  String sqlReplace(String source, String find, String replace);
  
  String sqlSubstring(String source, int start, int length);
  
  String sqlSubstring(String from, String start, String len);
  
  String sqlGroupBy();
  
  String sqlNotEquals();
  
  String sqlLocation(String haystack, String needle);
  
  String sqlFloorToInt(String arg);
  
  String sqlPi();
  
  String sqlNaturalLog(String x);
  
  String sqlDegreesToRadians(String arg);
  
  String sqlPower(String x, String y);
  
  /**
   * Return the sql needed to calculate the distance between two latlong points.
   */
  String sqlDistanceSphericalLawOfCosinesKm(
      String lat1, String long1, String lat2, String long2);
  
  String sqlCoalesce(String... args);
  
  String sqlCoalesce0(String x);
  
  /**
   * sql_nullcheck: Check if any element of an array is null.
   * If it is, then skip the rest of the array and return the else
   */
  String sqlNullcheck(List<String> elems, String elseReturn);
  
  String sqlIsNull(String sqlKey);
  
  String sqlIsNotNull(String sqlKey);
  
  String sqlTrue();
  
  String sqlFalse();
  
  /**
   * Return the SQL needed to convert from longitude to a horizontal tile coordinate.
   *
   * @param longitude SQL longitude expression
   * @param zoom      tile zoom level
   */
  String sqlLongitudeToTileXCoordinate(String longitude, int zoom);
  
  /**
   * Return the SQL needed to convert from latitude to a vertical tile coordinate.
   *
   * @param latitude SQL latitude expression
   * @param zoom     tile zoom level
   */
  String sqlLatitudeToTileYCoordinate(String latitude, int zoom);
  
  /**
   * Return SQL concatenating the tile coordinates for the given longitude and latitude.
   *
   * @param longitude SQL longitude expression
   * @param latitude  SQL latitude expression
   * @param zoom      tile zoom level
   */
  String sqlGeoTileCoordinatesString(
      String longitude, String latitude, int zoom);
  
  String sqlListAggregate(String sqlKey);
  
  String sqlDivideNullForUndefined(String x, String y);
  
  /**
   * Constructs a query to select the first N rows of sqlQuery, ordered by expr
   *
   * @param sqlQuery query to process.
   * @param expr     order by columns.
   * @param topN     number of rows to select.
   * @return select top N query.
   */
  String selectTopN(String sqlQuery, String expr, long topN);
  
  /**
   * All parameters and the result are boxed, so each may be null unless the implementation rules
   * it out.
   */
  Integer augmentLimitForSubtotals(
      Integer limit,
      Collection<Collection<String>> subtotals,
      Boolean hasTotals);
  
  String sqlUnionAllSubquery(List<String> queries);
  
  String quoteColumnName(String columnName);
  
  String safeColumnName(String desiredName, Object desiredNameMap, Map<String, Object> context);
  
  Boolean supportsBooleans();
  
  Boolean variableLikeFieldNames();
  
  Boolean supportsCancelGrouping();
  
  boolean supportsTurtles();
  
  String turtleDbResultStyle();
  
  boolean turtleRequiresResort();
  
  /**
   * Neither the argument nor the result may be null.
   */
  @NotNull
  String prepareCaseThenPart(@NotNull String sqlThenPart);
  
  String supportsDerivedTablesStyle();
  
  boolean supportsPersistentDerivedTables();
  
  boolean supportsAllowLargeResults();
  
  @NotNull
  String getLabel();
  
  @NotNull
  Boolean supportsListType();
  
  @NotNull
  Boolean supportsPercentile();
  
  @NotNull
  Boolean supportsDistinctPercentile();
  
  String inferLiteralizeDate(String sqlCast, String column, String correlation, String timezone,
                             Integer i, Integer j);
  
  FilterParseResult generateStringFilterSqlAndDefinitions(
      String notInclusive, Boolean caseSensitive, String sql, String caseRow,
      String fieldName);
  
  FilterParseResult generateNumberFilterSqlAndDefinitions(String sql, String filterExpression,
                                                          String definition);
  
  FilterParseResult generateDateFilterSqlAndDefinition(
      String notInclusive, String sql, Boolean sqlCast, String sqlTimezone, String sqlCondition,
      String sqlExpression, Integer period, Integer startOffset, Long capturedAt);
  
  FilterParseResult generateYesNoFilterSqlAndDefinitions(
      String sql, String arg, Boolean strict);
  
  FilterParseResult generateLocationFilterSqlAndDefinitions(
      String sql, String filterExpression, String fieldName, Integer magnitude);
  
  /**
   * Members of an interface are implicitly public and static, so this is used as
   * HTDialect.FieldNameError without a dialect instance.
   */
  interface FieldNameError {
    String errorTemplate();
    
    List<String> templateArgs();
  }
  
  Boolean supportsLocationType();
  
  Boolean supportsSymmetricAggregates();
  
  Boolean supportsApproximateCountDistinct();
  
  Boolean hasTimezoneSupport();
  
  Boolean supportsPivotInDB();
  
  Boolean supportsPivotInDB(Boolean value);
  
  String sqlTruthyToBoolean(String x);
  
  String sqlTruthyToBooleanNumber(String x);
  
  Boolean supportsJoins();
  
  String requiredSubtotalSortDirection();
  
  Boolean supportsCreateTableAsSelect();
  
  /**
   * Returns a FieldNameError describing a problem with the given name. Its template and arguments
   * are kept apart so the caller does the formatting.
   */
  FieldNameError fieldNameError(String fieldName);
  
  boolean sortsPivotsInDb();
  
  List<List<Number>> tileBoundsAsJson(int zoom, int xTile, int yTile);
  
  /**
   * Implicitly public and static as an interface member. It is created with new
   * HTDialect.FilterParseResult(definitions, sql).
   */
  class FilterParseResult {
    private List<Map<String, String>> definitions;
    private String sql;
    
    /**
     * Stores the list reference as given, so later changes the caller makes to it show through
     * getDefinitions. The fields are assigned only here.
     */
    public FilterParseResult(List<Map<String, String>> definitions, String sql) {
      this.definitions = definitions;
      this.sql = sql;
    }
    
    public List<Map<String, String>> getDefinitions() {
      return definitions;
    }
    
    public String getSql() {
      return sql;
    }
  }
}
