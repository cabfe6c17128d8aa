/*
 * Turns an HTDialect, chosen by its dialect name, into an Apache Calcite SqlDialect that writes
 * SQL trees out as text for that database. htToCalcite is the entry point. By default it builds a
 * context with dialectContextFromHTDialect, which takes the product from dbProductFromHTDialect,
 * the HTDialect's quote character and low null collation, and sets MySQL 5.7 for older
 * MySQL-family names. It then returns a stock Calcite dialect, a named subclass or an inline
 * subclass, and it throws AssertionError for an unknown name. The subclasses override hooks such
 * as quoteStringLiteral and unparseCall. Many of them share the helpers here; the FLOOR and CONCAT
 * helpers call back into the HTDialect for SQL fragments.
 */
package com.valdavio.algebra

import com.valdavio.dialects.HTDialect
import java.util.TreeSet
import java.util.UUID
import org.apache.calcite.avatica.util.Casing
import org.apache.calcite.avatica.util.TimeUnitRange
import org.apache.calcite.config.NullCollation
import org.apache.calcite.rel.type.RelDataType
import org.apache.calcite.rel.type.RelDataTypeSystemImpl
import org.apache.calcite.sql.SqlBasicCall
import org.apache.calcite.sql.SqlCall
import org.apache.calcite.sql.SqlDataTypeSpec
import org.apache.calcite.sql.SqlDialect
import org.apache.calcite.sql.SqlDialect.DatabaseProduct
import org.apache.calcite.sql.SqlFunction
import org.apache.calcite.sql.SqlFunctionCategory
import org.apache.calcite.sql.SqlIdentifier
import org.apache.calcite.sql.SqlKind
import org.apache.calcite.sql.SqlLiteral
import org.apache.calcite.sql.SqlNode
import org.apache.calcite.sql.SqlNodeList
import org.apache.calcite.sql.SqlNumericLiteral
import org.apache.calcite.sql.SqlUserDefinedTypeNameSpec
import org.apache.calcite.sql.SqlUtil
import org.apache.calcite.sql.SqlWriter
import org.apache.calcite.sql.dialect.BigQuerySqlDialect
import org.apache.calcite.sql.dialect.Db2SqlDialect
import org.apache.calcite.sql.dialect.HiveSqlDialect
import org.apache.calcite.sql.dialect.IngresSqlDialect
import org.apache.calcite.sql.dialect.MssqlSqlDialect
import org.apache.calcite.sql.dialect.OracleSqlDialect
import org.apache.calcite.sql.dialect.PostgresqlSqlDialect
import org.apache.calcite.sql.dialect.RedshiftSqlDialect
import org.apache.calcite.sql.dialect.TeradataSqlDialect
import org.apache.calcite.sql.dialect.VerticaSqlDialect
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable
import org.apache.calcite.sql.parser.SqlParserPos
import org.apache.calcite.sql.pretty.SqlPrettyWriter
import org.apache.calcite.sql.type.ReturnTypes
import org.apache.calcite.sql.type.SqlTypeName

/**
 * Holds no mutable state: every val is computed once, when the object is first used, and shared by
 * all dialects built here.
 */
@Suppress("UNUSED_PARAMETER")
object Dialects {
  /**
   * Starts from Calcite's Db2 default. Quoted identifiers keep their case, unquoted ones are
   * upper-cased, and matching ignores case. Shared by the as400 and db2 branches.
   */
  val DB2_DEFAULT_CONTEXT = Db2SqlDialect.DEFAULT_CONTEXT
    .withQuotedCasing(Casing.UNCHANGED)
    .withIdentifierQuoteString("\"")
    .withUnquotedCasing(Casing.TO_UPPER)
    .withCaseSensitive(false)

  /**
   * Both quoted and unquoted identifiers fold to lower case. Only the inline Redshift dialect uses
   * this context, so the derived context passed to htToCalcite does not reach it.
   */
  val REDSHIFT_DEFAULT_CONTEXT = SqlDialect.EMPTY_CONTEXT
    .withDatabaseProduct(DatabaseProduct.REDSHIFT)
    .withIdentifierQuoteString("\"")
    .withQuotedCasing(Casing.TO_LOWER)
    .withUnquotedCasing(Casing.TO_LOWER)
    .withCaseSensitive(false)

  /**
   * Uses backtick-quoted identifiers and single-quoted literals with \' as the escaped quote,
   * sorts nulls low and keeps identifier case. Both BigQuery branches use it, so any context given
   * to htToCalcite is ignored for them.
   */
  val BIGQUERY_STANDARD_SQL_DEFAULT_CONTEXT = SqlDialect.EMPTY_CONTEXT
    .withDatabaseProduct(SqlDialect.DatabaseProduct.BIG_QUERY)
    .withLiteralQuoteString("'")
    .withLiteralEscapedQuoteString("\\'")
    .withIdentifierQuoteString("`")
    .withNullCollation(NullCollation.LOW)
    .withUnquotedCasing(Casing.UNCHANGED)
    .withQuotedCasing(Casing.UNCHANGED)
    .withCaseSensitive(false)

  /**
   * Plugs in OracleTypeSystem, so types derived for the oracle and oracle_dwcs dialects cap
   * VARCHAR precision at 4000.
   */
  val ORACLE_DEFAULT_CONTEXT = SqlDialect.EMPTY_CONTEXT
    .withDatabaseProduct(SqlDialect.DatabaseProduct.ORACLE)
    .withIdentifierQuoteString("\"")
    .withDataTypeSystem(OracleTypeSystem())

  /**
   * A random UUID string made once per class load, so it differs between runs; code comparing
   * against it must read this field rather than a copied value.
   */
  val dropabbleImplicitTableAlias = UUID.randomUUID().toString()

  /**
   * Writes value into buf as a quoted literal. A value starting with
   * FilterTranslator.NATIONAL_ENCODING_PREFIX gets an N written first, and the prefix itself never
   * reaches the SQL. Example with quote ' and escape \': a\b's becomes 'a\\b\'s'.
   */
  fun quoteStringLiteralPreservingUnicode(
    buf: StringBuilder,
    value: String,
    literalQuoteString: String,
    literalEscapedQuoteString: String,
  ) {
    val cleanedVal = if (value.startsWith(FilterTranslator.NATIONAL_ENCODING_PREFIX)) {
      buf.append('N')
      value.substring(FilterTranslator.NATIONAL_ENCODING_PREFIX.length)
    } else value
    buf.append(literalQuoteString)
    // Single quotes are replaced, each by the escaped form. With "''" as the escape, it's
    // becomes 'it''s'. Where the escape is \', a backslash is doubled as well. Every other
    // character, including non-ASCII, is copied unchanged.
    cleanedVal.forEach { c ->
      if (c == '\'') {
        buf.append(literalEscapedQuoteString)
      } else if (c == '\\' && literalEscapedQuoteString.startsWith('\\')) {
        buf.append("\\\\")
      } else {
        buf.append(c)
      }
    }
    buf.append(literalQuoteString)
  }

  // Maps an HT dialect name to a Calcite dialect.
  fun htToCalcite(
    htDialect: HTDialect,
    context: SqlDialect.Context = dialectContextFromHTDialect(htDialect),
  ): SqlDialect = when (htDialect.dialectName()) {
    "azure_postgres" -> PostgresqlSqlDialect.DEFAULT
    "amazonaurora" -> HtCalciteMysqlDialect(htDialect, context, context)
    "as400" -> HtDb2SqlDialect(this, htDialect, DB2_DEFAULT_CONTEXT)
    "bigquery" -> HtCalciteBigQueryDialect(this, htDialect, BIGQUERY_STANDARD_SQL_DEFAULT_CONTEXT)
    "bigquery_standard_sql", "spanner" -> object :
      BigQuerySqlDialect(BIGQUERY_STANDARD_SQL_DEFAULT_CONTEXT) {
      // A value containing a newline is wrapped in ''' instead of ', e.g. a<newline>b becomes
      // '''a<newline>b'''; inner quotes are escaped the same way either way.
      override fun quoteStringLiteral(buf: StringBuilder, charsetName: String?, value: String) {
        val literalQuoteString = if (value.contains("\n")) "'''" else literalQuoteString
        quoteStringLiteralPreservingUnicode(buf, value, literalQuoteString, literalEscapedQuote)
      }

      // Each $ becomes two underscores before Calcite quotes the identifier, e.g. a$b is written
      // `a__b`.
      override fun quoteIdentifier(buf: StringBuilder, value: String): StringBuilder {
        return super.quoteIdentifier(buf, value.replace("$", "__"))
      }

      // INTEGER and FLOAT casts are written as the type names INT64 and FLOAT64; every other type
      // falls back to BigQuerySqlDialect.
      override fun getCastSpec(type: RelDataType): SqlNode? {
        return when {
          type.sqlTypeName == SqlTypeName.INTEGER -> {
            createSqlDataTypeSpecByName("INT64")
          }
          type.sqlTypeName == SqlTypeName.FLOAT ->
            createSqlDataTypeSpecByName("FLOAT64")
          else -> super.getCastSpec(type)
        }
      }

      // Wraps a bare name in a user-defined type spec, so the unparser prints only that name, with
      // no precision or length.
      private fun createSqlDataTypeSpecByName(identifierName: String): SqlDataTypeSpec {
        val typeNameSpec = SqlUserDefinedTypeNameSpec(
          SqlIdentifier(identifierName, SqlParserPos.ZERO),
          SqlParserPos.ZERO,
        )
        return SqlDataTypeSpec(typeNameSpec, SqlParserPos.ZERO)
      }

      override fun supportsAliasedValues(): Boolean = false

      // FLOOR with a unit, e.g. FLOOR(ts TO DAY), becomes TIMESTAMP_TRUNC(ts,DAY). The three HLL
      // operators map to HLL_COUNT functions and write only their first operand.
      override fun unparseCall(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
        if (call.operator == SqlStdOperatorTable.FLOOR && call.operandList.size > 1) {
          //TIMESTAMP_TRUNC(value, time)
          writer.print("TIMESTAMP_TRUNC(")
          call.operandList.first().unparse(writer, leftPrec, rightPrec)
          writer.print(",")
          call.operandList[1].unparse(writer, leftPrec, rightPrec)
          writer.print(")")
        } else if (call.operator == Calcite.HLL_COMBINE) {
          writer.print("HLL_COUNT.MERGE_PARTIAL(")
          call.operandList.first().unparse(writer, leftPrec, rightPrec)
          writer.print(")")
        } else if (call.operator == Calcite.HLL_ACCUMULATE) {
          writer.print("HLL_COUNT.INIT(")
          call.operandList.first().unparse(writer, leftPrec, rightPrec)
          writer.print(")")
        } else if (call.operator == Calcite.HLL_ESTIMATE) {
          writer.print("HLL_COUNT.EXTRACT(")
          call.operandList.first().unparse(writer, leftPrec, rightPrec)
          writer.print(")")
        } else {
          super.unparseCall(writer, call, leftPrec, rightPrec)
        }
      }
    }

    "mysql" -> HtCalciteMysqlDialect(htDialect, context, context)
    "mysql_8" -> HtCalciteMysqlDialect(htDialect, context, context)
    "mongobi" -> HtCalciteMysqlDialect(htDialect, context, context)
    "clustrix" -> HtCalciteMysqlDialect(htDialect, context, context)
    "memsql" -> HtMysqlDialect(context, context)
    "memsql_7" -> HtMysqlDialect(context, context)
    "mariadb" -> HtCalciteMysqlDialect(htDialect, context, context)
    "google_cloud_postgres" -> PostgresqlSqlDialect.DEFAULT
    "googlecloudsql" -> HtCalciteMysqlDialect(htDialect, context, context)
    "snowflake" -> HtPostgresqlDialect(htDialect, context, context)
    "postgres" -> PostgresqlSqlDialect.DEFAULT
    "hypersql" -> HtSqlDialect(htDialect, context, context)
    "greenplum" -> PostgresqlSqlDialect.DEFAULT
    "redshift" -> object : RedshiftSqlDialect(REDSHIFT_DEFAULT_CONTEXT) {
      // Unlike the BigQuery branch, literals stay single-quoted even when they contain newlines.
      override fun quoteStringLiteral(buf: StringBuilder, charsetName: String?, value: String) {
        quoteStringLiteralPreservingUnicode(buf, value, literalQuoteString, literalEscapedQuote)
      }

      override fun supportsCharSet() = false

      override fun unparseCall(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
        // A NULL literal, or a CAST of one, is written from its first operand, so CAST(NULL AS
        // INTEGER) prints as plain NULL.
        if (SqlUtil.isNullLiteral(call, true)) {
          call.operandList.first().unparse(writer, leftPrec, rightPrec)
        } else if (call.operator == SqlStdOperatorTable.FLOOR && call.operandList.size > 1) {
          // FLOOR(ts TO MONTH) becomes DATE_TRUNC('MONTH',ts) through the shared helper.
          unparseFloorAsDateTrunc(this, writer, call, leftPrec, rightPrec)
        } else if (call.operator == SqlStdOperatorTable.LISTAGG && call.operandList.size > 2) {
          //LISTAGG(col,',') within group (order by col)
          val callWithoutOrder = call.operator
            .createCall(SqlParserPos.ZERO, call.operandList.take(2))
          super.unparseCall(writer, callWithoutOrder, leftPrec, rightPrec)

          writer.print(" WITHIN GROUP (ORDER BY ")
          call.operandList[2].unparse(writer, leftPrec, rightPrec)
          writer.print(")")
        } else if (call.operator == Calcite.HLL_ACCUMULATE) {
          //these are Redshift function names
          writer.print("HLL_CREATE_SKETCH(")
          call.operandList.first().unparse(writer, leftPrec, rightPrec)
          writer.print(")")
        } else if (call.operator == Calcite.HLL_ESTIMATE) {
          writer.print("HLL_CARDINALITY(")
          call.operandList.first().unparse(writer, leftPrec, rightPrec)
          writer.print(")")
        } else {
          super.unparseCall(writer, call, leftPrec, rightPrec)
        }
      }

      // Tells Calcite this dialect cannot alias VALUES columns; the BigQuery and Hive dialects
      // here say the same.
      override fun supportsAliasedValues() = false
    }

    "presto" -> PrestoSqlDialect(htDialect, context)
    "trino" -> PrestoSqlDialect(htDialect, context)
    "prestosql" -> PrestoSqlDialect(htDialect, context)
    "qubole_presto" -> PrestoSqlDialect(htDialect, context)
    "qubole_presto_service" -> PrestoSqlDialect(htDialect, context)
    "qubole_presto_gcp" -> PrestoSqlDialect(htDialect, context)

    "oracle" -> HtOracleSqlDialect(this, htDialect, ORACLE_DEFAULT_CONTEXT)
    "oracle_dwcs" -> HtOracleSqlDialect(this, htDialect, ORACLE_DEFAULT_CONTEXT)

    "db2" -> HtDb2SqlDialect(this, htDialect, DB2_DEFAULT_CONTEXT)
    "teradata" -> HtTeradataSqlDialect(htDialect, TeradataSqlDialect.DEFAULT_CONTEXT)

    "denodo" -> HtTimestampSqlDialect(context, context)
    "denodo7" -> HtTimestampSqlDialect(context, context)
    "denodo8" -> HtTimestampSqlDialect(context, context)

    "mssql_2008" -> HtCalciteMssqlDialect(htDialect, htDialect)
    "mssql_2012" -> HtCalciteMssqlDialect(htDialect, htDialect)
    "mssql_2016" -> HtCalciteMssqlDialect(htDialect, htDialect)
    "mssql_2017" -> HtCalciteMssqlDialect(htDialect, htDialect)

    "msazuresql" -> HtCalciteMssqlDialect(htDialect, htDialect)
    "mssqldw" -> HtCalciteMssqlTimestampDialect(htDialect, htDialect)

    "dremio" -> SqlDialect(context)
    "dremio_11" -> SqlDialect(context)

    "druid_13" -> HtNoCharSetDialect(context, context)
    "druid" -> HtCountDistinctDialect(context, context)
    "druid_18" -> HtCountDistinctDialect(context, context)

    "datavirtuality" -> HtNullAwareSqlDialect(context, context)
    "clickhouse" -> HtDefaultDialect(context, context)

    "vertica" -> HtVerticaDialect(VerticaSqlDialect.DEFAULT_CONTEXT)
    "vector" -> HtIngresSqlDialect(htDialect, IngresSqlDialect.DEFAULT_CONTEXT)

    "hive2" -> HiveDialectLooker(htDialect, context)
    "hive2_3" -> HiveDialectLooker(htDialect, context)
    "hive3" -> HiveDialectLooker(htDialect, context)
    "blinkdb" -> HtHiveCastDialect(htDialect, context, htDialect, context)
    "impala" -> HtHiveCastDialect(htDialect, context, htDialect, context)
    "impala_3_1" -> HtHiveCastDialect(htDialect, context, htDialect, context)
    "impala_native" -> HtHiveCastDialect(htDialect, context, htDialect, context)
    "impala_native_3_1" -> HtHiveCastDialect(htDialect, context, htDialect, context)
    "spark1_5" -> HtSparkDialect(htDialect, context, context)
    "spark2_0" -> HtSparkDialect(htDialect, context, context)
    "spark_3" -> HtSparkDialect(htDialect, context, context)
    "hana" -> HtFunctionSqlDialect(htDialect, context, context)
    "hana_2" -> HtFunctionSqlDialect(htDialect, context, context)

    "databricks" -> HtSparkDialect(htDialect, context, context)
    "athena" -> PrestoSqlDialect(htDialect, context)
    "actian_avalanche" -> HtIngresSqlDialect(htDialect, IngresSqlDialect.DEFAULT_CONTEXT)
    else -> throw AssertionError("Must implement ${htDialect.dialectName()}")
  }

  /**
   * Operand 1 is rendered with the given dialect's toSqlString and placed inside single quotes,
   * then operand 0 is unparsed into the writer. Example: FLOOR(created TO MONTH) gives
   * DATE_TRUNC('MONTH',created).
   */
  internal fun unparseFloorAsDateTrunc(
    dialect: SqlDialect,
    writer: SqlWriter,
    call: SqlCall,
    leftPrec: Int,
    rightPrec: Int,
  ) {
    writer.print("DATE_TRUNC('")
    writer.print(call.operandList[1].toSqlString(dialect).sql)
    writer.print("',")
    call.operandList[0].unparse(writer, leftPrec, rightPrec)
    writer.print(")")
  }

  /**
   * Operand 1 must be a literal holding a TimeUnitRange. The as? casts yield null rather than
   * throwing, so a non-literal unit falls into the else branch and raises AssertionError, as do
   * WEEK and any other unit not listed. DAY is built by sqlDateTruncToTimestamp; the other units
   * each use their own sqlDateTrunc method.
   */
  internal fun unparseFloorWithHtDialect(
    htDialect: HTDialect,
    writer: SqlWriter,
    call: SqlCall,
  ) {
    val timeUnit = (call.operand<SqlNode>(1) as? SqlLiteral)?.getValueAs(TimeUnitRange::class.java)
    // The value is rendered to a string with the writer's dialect so the HTDialect can splice it
    // into the SQL it builds.
    val sqlToTrunc = call.operandList.first().toSqlString(writer.dialect).sql
    val datatypeStr = (call.operandList[1] as? SqlDataTypeSpec)?.typeName?.names?.first()

    when (timeUnit) {
      TimeUnitRange.YEAR -> writer.print(htDialect.sqlDateTruncYear(sqlToTrunc, datatypeStr))
      TimeUnitRange.MONTH -> writer.print(htDialect.sqlDateTruncMonth(sqlToTrunc, datatypeStr))
      TimeUnitRange.DAY -> writer.print(htDialect.sqlDateTruncToTimestamp(sqlToTrunc, datatypeStr))
      TimeUnitRange.HOUR -> writer.print(htDialect.sqlDateTruncHour(sqlToTrunc, datatypeStr))
      TimeUnitRange.MINUTE -> writer.print(htDialect.sqlDateTruncMinute(sqlToTrunc, datatypeStr))
      TimeUnitRange.SECOND -> writer.print(htDialect.sqlDateTruncSecond(sqlToTrunc, datatypeStr))
      TimeUnitRange.QUARTER -> writer.print(htDialect.sqlDateTruncQuarter(sqlToTrunc, datatypeStr))
      else -> throw AssertionError(
        "unsupported TRUNC type for ${htDialect.dialectName()}: $timeUnit",
      )
    }
  }

  /**
   * Each operand is rendered to its own string, and the HTDialect then builds the concatenation in
   * its own syntax; e.g. CONCAT(a, b) passes "a" and "b" to sqlConcat and prints what it returns.
   */
  internal fun unparseConcatWithHTDialect(
    writer: SqlWriter,
    call: SqlCall,
    leftPrec: Int,
    rightPrec: Int,
    htDialect: HTDialect,
  ) {
    val operandSqls = getSqlsForNodeList(call.operandList, writer, leftPrec, rightPrec)
    val concatSql = htDialect.sqlConcat(*operandSqls.toTypedArray())
    writer.print(concatSql)
  }

  /**
   * Returns one SQL string per node, in input order, each rendered with a pretty writer that
   * Calcite.prettyWriter makes from writer. An empty list gives an empty result.
   */
  internal fun getSqlsForNodeList(
    nodeList: List<SqlNode>,
    writer: SqlWriter,
    leftPrec: Int,
    rightPrec: Int,
  ): List<String> {
    // Unparse each node separately with a reusable scratch writer
    val tmpWriter: SqlPrettyWriter = Calcite.prettyWriter(writer)
    return nodeList.map {
      it.unparse(tmpWriter, leftPrec, rightPrec)
      val retVal: String = tmpWriter.toSqlString().sql
      // Resetting after each read keeps earlier nodes out of the next string; without it the
      // second entry would also hold the first node's text.
      tmpWriter.reset()
      retVal
    }
  }

  /**
   * True only for the exact name bigquery_standard_sql; bigquery and spanner return false.
   */
  fun isStandardSqlSyntax(htDialect: HTDialect): Boolean {
    return "bigquery_standard_sql" == htDialect.dialectName()
  }

  /**
   * Datavirtuality and any name containing denodo start from Calcite's Oracle default context;
   * every other name starts from an empty context carrying the product from
   * dbProductFromHTDialect. Every result then gets the HTDialect's quote string and low null
   * collation, which replace any such values in the base context.
   */
  fun dialectContextFromHTDialect(htDialect: HTDialect): SqlDialect.Context {
    val dbProduct = dbProductFromHTDialect(htDialect)
    val quoteString = htDialect.dbObjectQuoteChar()

    var context =
      if (htDialect.dialectName() == "datavirtuality" || htDialect.dialectName().contains("denodo")) {
        OracleSqlDialect.DEFAULT_CONTEXT
      } else {
        SqlDialect.EMPTY_CONTEXT.withDatabaseProduct(dbProduct)
      }
        .withIdentifierQuoteString(quoteString)
        .withNullCollation(NullCollation.LOW)

    // Only names accepted by isOldSchoolMysql get a version; mysql_8 and memsql_7 keep none.
    if (isOldSchoolMysql(htDialect)) {
      // Older MySQL-family dialects are treated as MySQL 5.7
      context = context
        .withDatabaseMajorVersion(5)
        .withDatabaseMinorVersion(7)
    }
    return context
  }

  /**
   * Names not listed, such as mysql, mariadb, teradata or mssql_2012, fall back to MYSQL, and that
   * product goes into the derived default context.
   */
  fun dbProductFromHTDialect(htDialect: HTDialect): DatabaseProduct {
    return when (htDialect.dialectName()) {
      "trino" -> DatabaseProduct.CALCITE
      "hive2_3" -> DatabaseProduct.HIVE
      "impala_native" -> DatabaseProduct.HIVE
      "impala_native_3_1" -> DatabaseProduct.HIVE
      "prestosql" -> DatabaseProduct.CALCITE
      "redshift" -> DatabaseProduct.REDSHIFT
      "druid" -> DatabaseProduct.CALCITE
      "blinkdb" -> DatabaseProduct.HIVE
      "impala" -> DatabaseProduct.HIVE
      "hive2" -> DatabaseProduct.HIVE
      "hive3" -> DatabaseProduct.HIVE
      "databricks" -> DatabaseProduct.SPARK
      "spark_3" -> DatabaseProduct.SPARK
      "spark1_5" -> DatabaseProduct.SPARK
      "spark2_0" -> DatabaseProduct.SPARK
      "impala_3_1" -> DatabaseProduct.HIVE
      "postgres" -> DatabaseProduct.POSTGRESQL
      "hana" -> DatabaseProduct.CALCITE
      "hana_2" -> DatabaseProduct.CALCITE
      "bigquery_standard_sql" -> DatabaseProduct.BIG_QUERY
      "druid_13" -> DatabaseProduct.CALCITE
      "dremio" -> DatabaseProduct.CALCITE
      "dremio_11" -> DatabaseProduct.CALCITE
      "athena" -> DatabaseProduct.CALCITE
      "hypersql" -> DatabaseProduct.HSQLDB
      "snowflake" -> DatabaseProduct.POSTGRESQL
      "presto" -> DatabaseProduct.CALCITE
      "mssql_2008" -> DatabaseProduct.MSSQL
      "mssql_2016" -> DatabaseProduct.MSSQL
      "msazuresql" -> DatabaseProduct.MSSQL
      "mssqldw" -> DatabaseProduct.MSSQL
      "oracle" -> DatabaseProduct.ORACLE
      "druid_18" -> DatabaseProduct.CALCITE
      else -> DatabaseProduct.MYSQL
    }
  }

  /**
   * Looks up a DatabaseProduct by its exact enum name, e.g. POSTGRESQL, and returns that product's
   * dialect. A name matching no constant, including one that differs only in case, is rethrown as
   * IllegalArgumentException listing every valid name in sorted order.
   */
  fun fromDatabaseProduct(databaseProductName: String): SqlDialect {
    return try {
      DatabaseProduct.valueOf(databaseProductName).dialect
    } catch (iae: IllegalArgumentException) {
      val names = TreeSet(DatabaseProduct.values().map { dbProd -> dbProd.name })
      throw IllegalArgumentException("unknown dialect $databaseProductName; valid values are $names")
    }
  }

  fun isOldSchoolMysql(htDialect: HTDialect): Boolean {
    // A null dialect name returns false through the elvis before any match.
    return when (htDialect.dialectName() ?: return false) {
      "mysql", "memsql", "clustrix", "googlecloudsql", "mariadb", "amazonaurora",
      -> true

      else -> false
    }
  }

  /**
   * Substring match, so postgres, azure_postgres and google_cloud_postgres all count, as does any
   * other name containing postgres.
   */
  fun isPostgres(htDialect: HTDialect): Boolean = htDialect.dialectName().contains("postgres")

  /**
   * Only VARCHAR's maximum precision changes; every other type keeps Calcite's default.
   */
  class OracleTypeSystem : RelDataTypeSystemImpl() {
    override fun getMaxPrecision(typeName: SqlTypeName) = when (typeName) {
      SqlTypeName.VARCHAR -> 4000
      else -> super.getMaxPrecision(typeName)
    }
  }

  /**
   * Used for hive2, hive2_3 and hive3. It sends FLOOR to the HTDialect and rewrites ROLLUP,
   * GROUPING SETS and TIMESTAMP and VARCHAR casts; every other call goes to HiveSqlDialect.
   */
  open class HiveDialectLooker(private val htDialect: HTDialect, context: SqlDialect.Context) :
    HiveSqlDialect(context) {

    override fun supportsAliasedValues(): Boolean {
      return false
    }

    override fun quoteStringLiteral(buf: StringBuilder, charsetName: String?, value: String) {
      // The escape is fixed at \' whatever the context holds, so backslashes are always doubled,
      // e.g. a\b's is written 'a\\b\'s'.
      quoteStringLiteralPreservingUnicode(buf, value, literalQuoteString, "\\'")
    }

    override fun unparseCall(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
      // Both kinds come out in the form a, b WITH ROLLUP from unparseRollup.
      if (call.operator.kind == SqlKind.ROLLUP || call.operator.kind == SqlKind.GROUPING_SETS) {
        unparseRollup(writer, call)
      } else if (call.operator == SqlStdOperatorTable.FLOOR && call.operandList.size > 1) {
        unparseFloorWithHtDialect(htDialect, writer, call)
      } else if (call.kind == SqlKind.CAST) {
        val dataType =
          (call.operandList[1] as? SqlDataTypeSpec)?.typeName?.names?.first()
        if (dataType == SqlTypeName.TIMESTAMP.name) {
          writer.print("CAST(")
          call.operandList[0].unparse(writer, leftPrec, rightPrec)
          writer.print(" AS TIMESTAMP)")
        } else if (dataType == SqlTypeName.VARCHAR.name) {
          writer.print("CAST(")
          call.operandList[0].unparse(writer, leftPrec, rightPrec)
          writer.print("AS STRING)")
        } else {
          super.unparseCall(writer, call, leftPrec, rightPrec)
        }
      } else {
        super.unparseCall(writer, call, leftPrec, rightPrec)
      }
    }

    /**
     * Always uses the IS NULL form and skips the base dialect's own choice of emulation.
     */
    override fun emulateNullDirection(
      node: SqlNode?,
      nullsFirst: Boolean,
      desc: Boolean,
    ): SqlNode? {
      return emulateNullDirectionWithIsNull(node, nullsFirst, desc)
    }

    override fun emulateNullDirectionWithIsNull(
      node: SqlNode?,
      nullsFirst: Boolean,
      desc: Boolean,
    ): SqlNode? {
      // Nulls sort low, so only descending order with nulls first and ascending order with nulls
      // last get an explicit IS NULL key
      return if (desc) {
        // For descending order a null result means no extra sort key. Nulls first adds "node IS
        // NULL DESC"; ascending with nulls first returns the expression itself, and with nulls
        // last "node IS NULL".
        if (nullsFirst) {
          SqlStdOperatorTable.DESC.createCall(
            SqlParserPos.ZERO, SqlStdOperatorTable.IS_NULL.createCall(SqlParserPos.ZERO, node)
          )
        } else null
      } else {
        if (nullsFirst) node else SqlStdOperatorTable.IS_NULL.createCall(SqlParserPos.ZERO, node)
      }
    }

    /**
     * For ROLLUP the operands are the grouped columns. For GROUPING SETS only the first operand is
     * read; it must be a SqlBasicCall, and its operands become the list. Nodes are printed with
     * toString rather than the writer, e.g. ROLLUP(a, b) becomes a, b WITH ROLLUP.
     */
    private fun unparseRollup(writer: SqlWriter, call: SqlCall) {
      // mash together the explicit list of elements to be ROLLed UP into a single List, then dump them all
      val allGroupNodes = if (call.kind == SqlKind.ROLLUP) {
        call.operandList
      } else {
        val allNodes = (call.operandList.first() as SqlBasicCall).operands
        SqlNodeList(allNodes.toList(), SqlParserPos.ZERO)
      }
      allGroupNodes.forEachIndexed { index, op ->
        writer.print(op.toString())
        // The separator is written only between items, so a single column prints as a WITH ROLLUP.
        if (index != allGroupNodes.size - 1) writer.print(", ")
      }
      writer.print(" WITH ROLLUP")
    }
  }

  /**
   * Used for presto, trino, prestosql, athena and the qubole names. It is built on the generic
   * SqlDialect with the context passed in, and it rewrites NULL casts, HLL operators, FLOOR, 1.0
   * products, TO_JSON and TIMESTAMP casts.
   */
  class PrestoSqlDialect(private val htDialect: HTDialect, context: SqlDialect.Context) :
    SqlDialect(context) {
    override fun quoteStringLiteral(buf: StringBuilder, charsetName: String?, value: String) {
      quoteStringLiteralPreservingUnicode(buf, value, literalQuoteString, literalEscapedQuote)
    }

    override fun supportsCharSet() = false

    override fun supportsNestedAggregations() = false

    override fun unparseOffsetFetch(writer: SqlWriter, offset: SqlNode?, fetch: SqlNode?) {
      // Writes LIMIT and OFFSET rather than the standard FETCH clause.
      unparseFetchUsingLimit(writer, offset, fetch)
    }

    override fun unparseCall(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
      // A cast NULL is written as a bare NULL, as in the Redshift dialect.
      if (SqlUtil.isNullLiteral(call, true)) {
        call.operandList.first().unparse(writer, leftPrec, rightPrec)
      } else if (call.operator == Calcite.HLL_COMBINE) {
        //MERGE(CAST(hll AS HyperLogLog))
        writer.print("MERGE(CAST(")
        call.operandList.first().unparse(writer, leftPrec, rightPrec)
        writer.print("AS HyperLogLog))")
      } else if (call.operator == Calcite.HLL_ACCUMULATE) {
        // CAST(approx_set(XXX) as VARBINARY)
        writer.print("CAST(APPROX_SET(")
        call.operandList.first().unparse(writer, leftPrec, rightPrec)
        writer.print(") AS VARBINARY)")
      } else if (call.operator == Calcite.HLL_ESTIMATE) {
        //CARDINALITY(hll)
        writer.print("CARDINALITY(")
        call.operandList.first().unparse(writer, leftPrec, rightPrec)
        writer.print(")")
      } else if (call.operator == SqlStdOperatorTable.FLOOR && call.operandList.size > 1) {
        unparseFloorAsDateTrunc(this, writer, call, leftPrec, rightPrec)
      } else if (call.operator == SqlStdOperatorTable.MULTIPLY &&
        (call as SqlBasicCall).operands[0]
          ?.let { (it as? SqlNumericLiteral)?.toValue() } == "1.0"
      ) {
        // Reached only when the left operand is a numeric literal whose value reads exactly 1.0; x
        // * 1.0 or 1 * x stays a normal product. Example: 1.0 * cnt becomes CAST(cnt as DOUBLE).
        writer.print("CAST(")
        call.operands[1]!!.unparse(writer, leftPrec, rightPrec)
        writer.print(" as DOUBLE)")
      } else if (call.operator == Calcite.TO_JSON) {
        // The first operand is cast to JSON and wrapped in json_format, so Calcite.TO_JSON
        // produces JSON text.
        writer.print("json_format(CAST(")
        call.operandList[0].unparse(writer, leftPrec, rightPrec)
        writer.print("AS JSON))")
      } else if (call.kind == SqlKind.CAST) {
        val dataType =
          (call.operandList[1] as? SqlDataTypeSpec)?.typeName?.names?.first()
        // Only a TIMESTAMP target is rewritten, which drops any precision such as TIMESTAMP(3);
        // other casts go to the base dialect.
        if (dataType == SqlTypeName.TIMESTAMP.name) {
          writer.print("CAST(")
          call.operandList[0].unparse(writer, leftPrec, rightPrec)
          writer.print(" AS TIMESTAMP)")
        } else {
          super.unparseCall(writer, call, leftPrec, rightPrec)
        }
      } else {
        super.unparseCall(writer, call, leftPrec, rightPrec)
      }
    }
  }

  /**
   * Always built on Calcite's default MSSQL context, whatever context htToCalcite derives; the
   * HTDialect is read only for CONCAT.
   */
  open class MssqlDialectLooker(private val htDialect: HTDialect) :
    MssqlSqlDialect(MssqlSqlDialect.DEFAULT_CONTEXT) {

    override fun unparseCall(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
      if (call.kind == SqlKind.CAST) {
        val dataType = (call.operandList[1] as? SqlDataTypeSpec)?.typeName?.names?.first()
        // A TIMESTAMP cast becomes a DATETIME cast, e.g. CAST(ts AS TIMESTAMP) is written CAST(ts
        // AS DATETIME).
        if (dataType == SqlTypeName.TIMESTAMP.name) {
          writer.print("CAST(")
          call.operandList[0].unparse(writer, leftPrec, rightPrec)
          writer.print(" AS DATETIME)")
        } else {
          super.unparseCall(writer, call, leftPrec, rightPrec)
        }
      } else if (call.operator == SqlStdOperatorTable.LISTAGG && call.operandList.size > 2) {
        //LISTAGG(col,',') within group (order by col)
        val tmpOp = SqlFunction(
          "STRING_AGG",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.VARCHAR_2000,
          null,
          null,
          SqlFunctionCategory.USER_DEFINED_FUNCTION,
        )
        // The call is rebuilt as STRING_AGG(value, separator) from the first two operands; the
        // third operand follows as the WITHIN GROUP order key.
        val callWithoutOrder = tmpOp
          .createCall(SqlParserPos.ZERO, call.operandList.take(2))
        super.unparseCall(writer, callWithoutOrder, leftPrec, rightPrec)
        writer.print(" WITHIN GROUP (ORDER BY ")
        // Passing precedences one below DESC's lets an order key such as x DESC print without
        // parentheses around it.
        call.operandList[2].unparse(
          writer,
          SqlStdOperatorTable.DESC.leftPrec - 1,
          SqlStdOperatorTable.DESC.rightPrec - 1,
        )
        writer.print(")")
      } else if (call.operator == SqlStdOperatorTable.CONCAT || call.operator.name == "CONCAT") {
        // Matching by name as well hands any operator called CONCAT, not only the standard one, to
        // the HTDialect.
        unparseConcatWithHTDialect(writer, call, leftPrec, rightPrec, htDialect)
      } else {
        super.unparseCall(writer, call, leftPrec, rightPrec)
      }
    }

    override fun unparseTopN(writer: SqlWriter, offset: SqlNode?, fetch: SqlNode?) {
      // A fetch literal of -1 is written as TOP 100 PERCENT; any other fetch, including one that
      // is not a literal, goes to MssqlSqlDialect.
      if ((fetch as? SqlNumericLiteral)?.getValue()?.toString() == "-1") {
        writer.print("TOP 100 PERCENT")
      } else {
        super.unparseTopN(writer, offset, fetch)
      }
    }
  }
}
