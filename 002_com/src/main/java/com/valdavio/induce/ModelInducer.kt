/*
 * Turns a log of SQL queries into lookml view and explore definitions. Calcite parses, validates
 * and plans each query against a schema, which is either read over JDBC from the DataSource or
 * taken from a supplied LookmlSchema. Each plan is fed to one shared LatticeSuggester. The first
 * pass over the suggested lattices collects measures, derived dimensions and extra expressions
 * into one TableInfo per table. The second pass writes one view per table and one explore per
 * lattice, all numbered from a single shared sequence counter. Queries that fail in the planning
 * loop are kept in the Response with a cleaned message and source positions instead of stopping
 * the run.
 */
package com.valdavio.induce

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonTypeRef
import com.google.common.collect.ImmutableList
import com.valdavio.algebra.LookmlSchema
import com.valdavio.jdbc.ConnectionSpec
import com.valdavio.lookml.writer.LookmlWriter
import com.valdavio.lookml_common.LookmlObjectTypes
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.io.PrintWriter
import java.io.StringReader
import java.io.StringWriter
import java.util.EnumSet
import java.util.Locale
import java.util.Properties
import java.util.TreeMap
import javax.sql.DataSource
import kotlin.jvm.internal.Ref
import org.apache.calcite.adapter.jdbc.JdbcCatalogSchema
import org.apache.calcite.config.CalciteConnectionConfigImpl
import org.apache.calcite.config.CalciteConnectionProperty
import org.apache.calcite.jdbc.CalciteFactory
import org.apache.calcite.jdbc.CalciteJdbc41Factory
import org.apache.calcite.jdbc.CalciteSchema
import org.apache.calcite.jdbc.Driver
import org.apache.calcite.materialize.Lattice
import org.apache.calcite.materialize.LatticeChildNode
import org.apache.calcite.materialize.LatticeSuggester
import org.apache.calcite.materialize.LatticeTable
import org.apache.calcite.materialize.SqlStatisticProvider
import org.apache.calcite.plan.Contexts
import org.apache.calcite.prepare.PlannerImpl
import org.apache.calcite.rel.type.RelDataType
import org.apache.calcite.rel.type.RelDataTypeField
import org.apache.calcite.rel.type.RelDataTypeSystem
import org.apache.calcite.rex.RexBuilder
import org.apache.calcite.rex.RexInputRef
import org.apache.calcite.rex.RexNode
import org.apache.calcite.rex.RexShuttle
import org.apache.calcite.rex.RexSqlStandardConvertletTable
import org.apache.calcite.rex.RexToSqlNodeConverterImpl
import org.apache.calcite.runtime.CalciteContextException
import org.apache.calcite.schema.Schema
import org.apache.calcite.schema.SchemaPlus
import org.apache.calcite.sql.SqlAggFunction
import org.apache.calcite.sql.SqlDialect
import org.apache.calcite.sql.SqlIdentifier
import org.apache.calcite.sql.SqlKind
import org.apache.calcite.sql.SqlNode
import org.apache.calcite.sql.SqlWriter
import org.apache.calcite.sql.dialect.CalciteSqlDialect
import org.apache.calcite.sql.dialect.RedshiftSqlDialect
import org.apache.calcite.sql.`fun`.SqlLibrary
import org.apache.calcite.sql.`fun`.SqlLibraryOperatorTableFactory
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable
import org.apache.calcite.sql.parser.SqlParseException
import org.apache.calcite.sql.parser.SqlParser
import org.apache.calcite.sql.parser.SqlParserPos
import org.apache.calcite.sql.parser.SqlParserUtil
import org.apache.calcite.sql.parser.babel.SqlBabelParserImpl
import org.apache.calcite.sql.type.SqlTypeFactoryImpl
import org.apache.calcite.sql.type.SqlTypeName
import org.apache.calcite.sql.validate.SqlConformanceEnum
import org.apache.calcite.sql.validate.SqlValidatorException
import org.apache.calcite.tools.Frameworks

/**
 * Holds the inputs for one induction run. queryList is the SQL to analyse, and out receives the
 * printed lattice list. When infoSchema is given it replaces the catalog read from dataSource.
 * debug makes induce execute every query first, so any failing query throws out of induce before
 * analysis starts.
 */
class ModelInducer(
    private val dataSource: DataSource,
    internal val dialect: SqlDialect,
    private val statisticProvider: SqlStatisticProvider,
    private val queryList: List<String>,
    private val out: PrintStream,
    private val infoSchema: LookmlSchema? = null,
    private val debug: Boolean = false
) {
    companion object {
        /**
         * Shared by Response.toJson.
         */
        val jsonObjectMapper: ObjectMapper = com.valdavio.algebra.Request.objectMapper()

        /**
         * Parses the raw log using the request's log format and picks a statistic provider for the
         * dialect. Printed output goes to a buffer that is never read. The given DataSource is
         * used when present; otherwise one is built from the request's data source spec.
         */
        fun induce(
            request: Request,
            dialect: SqlDialect,
            dataSource: DataSource? = null,
            informationSchema: LookmlSchema? = null
        ): Response {
            val parser = QueryLogParser(request.queryLogFormat)
            val queryLog = request.queryLog
            val queryList = parser.parse(StringReader(queryLog))
            val statisticProvider = StatisticProviders.forDialect(dialect)
            val out = ignoreOut()
            val source = dataSource ?:
            ConnectionSpec.fromDataSource(request.dataSource).dataSource
            val inducer = ModelInducer(source, dialect, statisticProvider, queryList, out,
                informationSchema)
            return inducer.induce()
        }

        const val INTERNAL_SCHEMA_NAME = "_internal"

        fun ignoreOut() = PrintStream(ByteArrayOutputStream())

        /**
         * Each run of characters outside ASCII letters and digits becomes one underscore, then
         * leading and trailing underscores are dropped and the result is lowercased. For example,
         * "Order Items!" becomes "Order_Items_", then "Order_Items", then "order_items".
         */
        fun sanitize(s: String): String {
            val r = s.replace(Regex("[^a-zA-Z0-9]+"), "_")
                .replace(Regex("^_+|_+$"), "")
            return r.lowercase(Locale.getDefault())
        }
    }

    data class Request(val dataSource: LookmlObjectTypes.DataSource,
                       val queryLogFormat: QueryLogParser.Format,
                       val queryLog: String,
                       val generateLabel: Boolean) {
        companion object {
            /**
             * Uses a mapper that is permissive about key names.
             */
            fun fromJson(s: String): Request =
            LookmlObjectTypes.jsonPermissiveKeysObjectMapper.readValue(s, jacksonTypeRef<Request>())
        }
    }

    data class Response(val createViews: List<CreateView>,
                        val createExplores: List<CreateExplore>,
                        val sqlQueries: List<AnalyzeQuery>) {
        fun toJson(): String = jsonObjectMapper.writeValueAsString(this)

        /**
         * Throws IllegalArgumentException naming every invalid query with its error text.
         * Otherwise it merges views and explores into one TreeMap keyed by seq, so the output
         * follows seq order across both lists. If two entries share a seq, the explore, being put
         * second, replaces the view.
         */
        fun lookmlString(): String {
            val invalidQueries = sqlQueries
                .filter { !it.valid }
                .map { "${it.sql}; Error: ${it.message?.message}" }
            if (invalidQueries.isNotEmpty()) {
                throw IllegalArgumentException("one or more queries were invalid: $invalidQueries")
            }
            val map = TreeMap<Int, String>()
            for (view in createViews) {
                map[view.seq] = view.lookml
            }
            for (explore in createExplores) {
                map[explore.seq] = explore.lookml
            }
            return map.values.joinToString("\n")
        }
    }
    /**
     * seq places this explore among the views in lookmlString output.
     */
    data class CreateExplore(val seq: Int, val name: String, val lookml: String)
    data class CreateView(val seq: Int, val name: String, val lookml: String)

    /**
     * ordinal is the 1-based position of the query in the log, whether it is valid or not.
     */
    data class AnalyzeQuery(val ordinal: Int, val sql: String, val valid: Boolean, val message: Message? = null)
    data class Message(
        val stack: String,
        val message: String,
        val start: Position?,
        val end: Position?)
    /**
     * line and column come from Calcite positions; offset is a character index into the query
     * text, computed by position.
     */
    data class Position(val line: Int, val column: Int, val offset: Int)

    /**
     * Collects results while induce runs. build copies each list, so later additions do not change
     * a built Response.
     */
    class ResponseBuilder {
        val explores = ArrayList<CreateExplore>()
        val views = ArrayList<CreateView>()
        val queries = ArrayList<AnalyzeQuery>()

        fun build(): Response = Response(
            ImmutableList.copyOf(views),
            ImmutableList.copyOf(explores),
            ImmutableList.copyOf(queries))
    }

    /**
     * Plans every query, suggests lattices from the valid ones, translates their columns and
     * measures per table, then writes views and explores. The Calcite connection stays open until
     * all output is written.
     */
    fun induce(): Response {
        val responseBuilder = ResponseBuilder()
        // In debug mode, run every query directly against the database first
        if (debug) {
            // Each result set is closed unread; only whether the query runs matters here.
            dataSource.connection.use { connection ->
                connection.createStatement().use { statement ->
                    for (query in queryList) {
                        statement.executeQuery(query).use { }
                    }
                }
            }
        }
        // The connection is opened directly on this driver and factory, with rootSchema0 as its
        // root, rather than through a JDBC URL lookup.
        val driver = Driver()
        val factory: CalciteFactory = CalciteJdbc41Factory()
        val informationSchemaSchema: Schema
        val defaultSchemaName: String?
        if (infoSchema != null) {
            informationSchemaSchema = infoSchema
            defaultSchemaName = infoSchema.defaultSchemaName
        } else {
            // Without infoSchema, the catalog is read live from dataSource, and its default
            // sub-schema guides name resolution.
            val s = jdbcSchema(null, "")
            informationSchemaSchema = s
            defaultSchemaName = s.defaultSubSchemaName
        }
        // The root schema wraps the chosen schema directly, without the metadata schema and
        // without caching.
        val rootSchema0 = CalciteSchema.createRootSchema(
            false,
            false,
            "",
            informationSchemaSchema)
        factory.newConnection(driver, factory, "jdbc:calcite:", Properties(), rootSchema0, null).use { connection ->
            var parserConfig = SqlParser.config()
                .withConformance(SqlConformanceEnum.LENIENT)
                .withParserFactory(SqlBabelParserImpl.FACTORY)
            var configBuilder = Frameworks.newConfigBuilder()
                .parserConfig(dialect.configureParser(parserConfig))
            // For Redshift, PostgreSQL library functions are added to the standard operator table
            // so such calls validate.
            if (dialect is RedshiftSqlDialect) {
                val opTab = SqlLibraryOperatorTableFactory.INSTANCE.getOperatorTable(
                    EnumSet.of(SqlLibrary.STANDARD, SqlLibrary.POSTGRESQL))
                configBuilder = configBuilder.operatorTable(opTab)
            }
            // If no default schema is found, unqualified table names resolve only against the
            // root.
            val schemaPlus = defaultSchema(rootSchema0, defaultSchemaName)
            if (schemaPlus != null) {
                configBuilder.defaultSchema(schemaPlus)
            }
            // evolveLattice lets the suggester widen an existing lattice when a later query almost
            // fits it. Lenient operator lookup lets validation resolve functions that match less
            // strictly.
            val config = configBuilder
                .statisticProvider(statisticProvider)
                .evolveLattice(true)
                .context(Contexts.of(ConnectionConfigPropBuilder()
                    .withValue(CalciteConnectionProperty.LENIENT_OPERATOR_LOOKUP, true)
                    .build()))
                .build()
            // In debug mode, also run every query through the Calcite connection
            if (debug) {
                connection.createStatement().use { statement ->
                    for (query in queryList) {
                        statement.executeQuery(query).use { }
                    }
                }
            }

            // One suggester gathers every query. Each query gets a fresh PlannerImpl because a
            // planner runs parse, validate and rel once, in that order.
            val suggester = LatticeSuggester(config)
            var querySeq = 0
            for (query in queryList) {
                val planner = PlannerImpl(config)
                try {
                    val node = planner.parse(query)
                    val node2 = planner.validate(node)
                    val root = planner.rel(node2)
                    // project() gives the plan with its final projection, which is what the
                    // suggester analyses.
                    suggester.addQuery(root.project())
                    responseBuilder.queries.add(
                        AnalyzeQuery(++querySeq, query, true))
                } catch (e: Exception) {
                    val message = toMessage(e, query)
                    responseBuilder.queries.add(
                        AnalyzeQuery(++querySeq, query, false, message))
                }
            }

            val latticeSet = suggester.latticeSet
            out.println(latticeSet.joinToString(
                prefix = "Lattices:\n", separator = "\n", postfix = "\n"))

            // One counter is shared with InduceLambda, so views created while writing joins
            // get seq values in between the other views and explores.
            val seq = Ref.IntRef()
            seq.element = 0
            // Keyed by qualified table name, so a table used by several lattices shares one
            // TableInfo, and its measures and expressions accumulate across lattices. Insertion
            // order is kept.
            val tableInfos = LinkedHashMap<List<String>, TableInfo>()
            val rexBuilder = RexBuilder(SqlTypeFactoryImpl(
                RelDataTypeSystem.DEFAULT))
            // First pass. A translator is built per lattice and table because each lattice numbers
            // its columns differently.
            for (lattice in latticeSet) {
                for (table in lattice.tables()) {
                    val tableInfo = tableInfos.getOrPut(table.t.qualifiedName) { TableInfo(table) }
                    val translator = ArgumentTranslator(lattice, tableInfo, rexBuilder)
                    // Only derived columns need translating. Those the lattice always treats as
                    // measures go to privateDimensions and the rest to calculatedDimensions. Each
                    // value is an index into the table's extended row. For example, with 5 columns
                    // and a new expression over column 2, the expression becomes extra expression
                    // 0 and gets index 5. A column touching another table throws OutOfRange; it is
                    // then skipped and the expressions it added are rolled back.
                    for (column in lattice.columns) {
                        if (column is Lattice.DerivedColumn) {
                            val start = translator.start()
                            try {
                                if (lattice.isAlwaysMeasure(column)) {
                                    tableInfo.privateDimensions[column] = translator.translate(column)
                                } else {
                                    tableInfo.calculatedDimensions[column] = translator.translate(column)
                                }
                            } catch (e: ArgumentTranslator.OutOfRange) {
                                translator.abort(start)
                            }
                        }
                    }
                    // A measure is kept only if every argument belongs to this table; a partly
                    // translated measure is rolled back. Because the set compares data-class
                    // values, the same measure found through another lattice is stored once.
                    for (measure in lattice.defaultMeasures) {
                        val start = translator.start()
                        try {
                            val args = ImmutableList.copyOf(measure.args
                                .map { translator.translate(it) })
                            tableInfo.measures.add(Measure(
                                measure.agg, measure.distinct, measure.name, args))
                        } catch (e: ArgumentTranslator.OutOfRange) {
                            translator.abort(start)
                        }
                    }
                }
            }

            // Views and explores are named in separate namespaces.
            val exploreNames = Uniquifier()
            val viewNames = Uniquifier()
            for (lattice in latticeSet) {
                for (table in lattice.tables()) {
                    // Adds a plain count measure if the table has none; repeated calls change
                    // nothing after the first.
                    val tableInfo = augmentTableInfo(tableInfos.getValue(table.t.qualifiedName))
                    // A view is generated only for the first lattice that uses the table
                    if (tableInfo.latticeCount++ == 0) {
                        val writer = LookmlWriter(true)
                        val alias = tableInfo.table.alias
                        // The view name comes from the table alias; a repeat gets a numeric
                        // suffix, as in "orders" then "orders2".
                        val viewName = viewNames.add(sanitize(alias))
                        viewDef(writer, lattice, tableInfo, viewName, defaultSchemaName, dialect)
                        responseBuilder.views.add(CreateView(seq.element++, viewName, writer.lookml()))
                    }
                }
                // The code treats descendants[0] as the root node; the join loop below drops it.
                val rootTable = lattice.rootNode.descendants[0].table
                val rootTableName = rootTable.t.qualifiedName.last()
                val rootViewName = sanitize(rootTableName)
                // A second lattice rooted at the same table gets a suffixed explore, for example
                // "orders2", and "from" then points it back at "orders".
                val exploreName = exploreNames.add(rootViewName)
                val writer = LookmlWriter(true)
                val explore = writer.objOpen("explore", exploreName)
                if (exploreName != rootViewName) {
                    explore.identifier("from", rootViewName)
                }
                val marshaller = DialectToLookmlMarshaller.getMarshaller(dialect)
                // Each non-root node becomes a join named after its table's last name part.
                // InduceLambda writes the body and shares the seq counter, view names and table
                // infos, so views it creates land between the entries written here.
                for (latticeNode in lattice.rootNode.descendants.drop(1)) {
                    val name = latticeNode.table.t.qualifiedName.last()
                    explore.obj("join", name, InduceLambda(
                        latticeNode, explore, marshaller, tableInfos, viewNames,
                        seq, exploreNames, suggester, this, rootSchema0, defaultSchemaName,
                        responseBuilder))
                }
                explore.close()
                // The explore takes its seq only after all its joins are written, so it sorts
                // after any views created for them.
                responseBuilder.explores.add(CreateExplore(seq.element++, exploreName, writer.lookml()))
            }
        }
        return responseBuilder.build()
    }

    /**
     * Hands out unique names, keeping them in insertion order.
     */
    internal class Uniquifier {
        val names: MutableSet<String> = LinkedHashSet()
        override fun toString(): String {
            return names.toString()
        }
        /**
         * Returns name if it is unused; otherwise it appends 2, 3 and so on until a free name is
         * found. Adding "a" three times gives "a", "a2", "a3". If "a2" was already taken, the
         * third call gives "a3" as well.
         */
        fun add(name: String): String {
            var candidate = name
            var i = 2
            while (!names.add(candidate)) {
                candidate = name + i
                i++
            }
            return candidate
        }
        operator fun contains(name: String): Boolean {
            return names.contains(name)
        }
    }

    /**
     * One condition is formatted per link pair, and the conditions are joined with " and ". An
     * empty link gives an empty string.
     */
    internal fun sqlOn(columnSqlTranslator: ColumnSqlTranslator, n: LatticeChildNode): String =
    n.link.joinToString(separator = " and ", transform = SqlOnPairFormatter(columnSqlTranslator, n))

    internal interface ColumnSqlTranslator {
        fun columnSql(table: LatticeTable, columnOrdinal: Int): String
    }

    private fun augmentTableInfo(table: TableInfo): TableInfo {
        // A COUNT DISTINCT measure is named "count_distinct", so it does not stop a plain count
        // from being added.
        if (table.measures.none { it.functionName == "count" }) {
            table.measures.add(Measure(SqlStdOperatorTable.COUNT, false, "count", emptyList()))
        }
        return table
    }

    /**
     * Rows are indexed as base columns 0 to columns().size-1, followed by extraExpressions at
     * columns().size+i. Equality and hash use only table; the mutable collections are ignored.
     */
    data class TableInfo(val table: LatticeTable) {
        val measures: MutableSet<Measure> = LinkedHashSet()
        val extraExpressions: MutableList<RexNode> = ArrayList()
        val calculatedDimensions: MutableMap<Lattice.DerivedColumn, Int> = LinkedHashMap()
        val columnDimensionsMapping: MutableMap<Int, String> = LinkedHashMap()
        val privateDimensions: MutableMap<Lattice.DerivedColumn, Int> = LinkedHashMap()
        /**
         * Counts the lattices that have reached this table in the second pass of induce.
         */
        var latticeCount = 0

        fun columns(): List<RelDataTypeField> = table.t.rowType.fieldList
        /**
         * Returns a copy, so later additions to extraExpressions are not seen by the caller.
         */
        fun expressions(): ImmutableList<RexNode> = ImmutableList.copyOf(extraExpressions)
    }

    /**
     * Numeric and interval types map to "number", DATE to "date" and both timestamp kinds to
     * "date_time". TIME and every other type map to "string". The when covers each listed type
     * name explicitly.
     */
    internal fun lookmlTypeForField(sqlTypeName: SqlTypeName) =
        when (sqlTypeName) {
            SqlTypeName.BOOLEAN -> "yesno"
            SqlTypeName.TINYINT,
            SqlTypeName.SMALLINT,
            SqlTypeName.INTEGER,
            SqlTypeName.BIGINT,
            SqlTypeName.DECIMAL,
            SqlTypeName.FLOAT,
            SqlTypeName.REAL,
            SqlTypeName.DOUBLE -> "number"
            SqlTypeName.DATE -> "date"
            SqlTypeName.TIMESTAMP,
            SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE -> "date_time"
            SqlTypeName.INTERVAL_YEAR,
            SqlTypeName.INTERVAL_YEAR_MONTH,
            SqlTypeName.INTERVAL_MONTH,
            SqlTypeName.INTERVAL_DAY,
            SqlTypeName.INTERVAL_DAY_HOUR,
            SqlTypeName.INTERVAL_DAY_MINUTE,
            SqlTypeName.INTERVAL_DAY_SECOND,
            SqlTypeName.INTERVAL_HOUR,
            SqlTypeName.INTERVAL_HOUR_MINUTE,
            SqlTypeName.INTERVAL_HOUR_SECOND,
            SqlTypeName.INTERVAL_MINUTE,
            SqlTypeName.INTERVAL_MINUTE_SECOND,
            SqlTypeName.INTERVAL_SECOND -> "number"
            SqlTypeName.CHAR,
            SqlTypeName.VARCHAR,
            SqlTypeName.BINARY,
            SqlTypeName.VARBINARY,
            SqlTypeName.NULL,
            SqlTypeName.ANY,
            SqlTypeName.SYMBOL,
            SqlTypeName.MULTISET,
            SqlTypeName.ARRAY,
            SqlTypeName.MAP,
            SqlTypeName.DISTINCT,
            SqlTypeName.STRUCTURED,
            SqlTypeName.ROW,
            SqlTypeName.OTHER,
            SqlTypeName.CURSOR,
            SqlTypeName.COLUMN_LIST,
            SqlTypeName.DYNAMIC_STAR,
            SqlTypeName.SARG,
            SqlTypeName.GEOMETRY,
            SqlTypeName.TIME,
            SqlTypeName.TIME_WITH_LOCAL_TIME_ZONE -> "string"
        }

    private fun viewDef(writer: LookmlWriter, lattice: Lattice, table: TableInfo,
                        viewName: String, defaultSchemaName: String?, dialect: SqlDialect): LookmlWriter {
        val dialectResolver = DialectToLookmlMarshaller.getMarshaller(dialect)
        // The view body is written by ViewDefBuilder using this inducer, the table's collected
        // info and the dialect's marshaller.
        writer.obj("view", viewName,
            ViewDefBuilder(this, table, defaultSchemaName, viewName, dialectResolver, lattice))
        return writer
    }

    /**
     * Equality covers function, distinct, name and args, which is what lets the measure set drop
     * duplicates.
     */
    data class Measure(val function: SqlAggFunction, val distinct: Boolean,
                       val name: String?, val args: List<Int>) {
        val functionName: String
            get() = lookup.second
        val functionHasBuiltInLookmlType: Boolean
            get() = lookup.first
        /**
         * Common aggregates get a built-in name and the flag true; COUNT becomes "count_distinct"
         * when distinct. Any other aggregate keeps its own function name and the flag false.
         */
        private val lookup: Pair<Boolean, String>
            get() = when (function.kind) {
                SqlKind.COUNT -> if (distinct) Pair(true, "count_distinct") else Pair(true, "count")
                SqlKind.SUM -> Pair(true, "sum")
                SqlKind.AVG -> Pair(true, "average")
                SqlKind.MIN -> Pair(true, "min")
                SqlKind.MAX -> Pair(true, "max")
                else -> Pair(false, function.name)
            }
    }

    /**
     * Properties are stored under each property's camel-case name, with the value as its string
     * form.
     */
    class ConnectionConfigPropBuilder {
        val properties: Properties = Properties()
        fun withValue(p: CalciteConnectionProperty, v: Any): ConnectionConfigPropBuilder {
            properties.setProperty(p.camelName(), v.toString())
            return this
        }
        fun build() = CalciteConnectionConfigImpl(properties)
    }

    /**
     * Renders expressions in a table's extended index space as SQL text, using Calcite's default
     * dialect. Output goes to sb, which every method clears after reading, so calls do not run
     * into each other.
     */
    class TableSqlWriter(table: TableInfo, lattice: Lattice, columnDimensions: Map<Int, String>) {
        val table: TableInfo
        val columnDimensions: Map<Int, String>
        val sb = StringBuilder()
        val sw: Lattice.SqlWriter
        internal fun exprIndexToLookerFieldRef(exprIdx: Int): String {
            return "\${${columnDimensions[exprIdx]}}"
        }
        /**
         * For example, name "sum", distinct true and indexes [5, 6] with columnDimensions {5: "a",
         * 6: "b"} give "sum(distinct ${a}, ${b})".
         */
        fun aggSql(name: String, distinct: Boolean, exprIndexes: List<Int>): String {
            val operands = exprIndexes.map { exprIndexToLookerFieldRef(it) }
            sb.append("$name(${if (distinct) "distinct " else ""}${operands.joinToString()})")
            val sql = sb.toString()
            sb.setLength(0)
            return sql
        }
        /**
         * An index below the base column count becomes an input reference to that column. A higher
         * index becomes a field reference if it is mapped in columnDimensions, or otherwise the
         * extra expression at index minus column count. With 4 columns, index 5 selects extra
         * expression 1.
         */
        fun sql(exprIndex: Int): String {
            val expr = exprIndex - table.columns().size
            if (expr >= 0) {
                if (columnDimensions.containsKey(exprIndex)) {
                    sb.append(exprIndexToLookerFieldRef(exprIndex))
                } else {
                    sw.write(table.expressions()[expr])
                }
            } else {
                sw.write(RexInputRef.of(exprIndex, table.table.t.rowType))
            }
            val sql = sb.toString()
            sb.setLength(0)
            return sql
        }
        init {
            this.table = table
            // sw writes into sb, which is why sql reads sb after each write.
            this.sw = lattice.createSqlWriter(CalciteSqlDialect.DEFAULT, sb, SqlNodeIntFunction(this))
            this.columnDimensions = columnDimensions
        }
    }

    /**
     * Base indexes give the field name. Higher indexes give the alias of the derived column stored
     * at that index, searching calculated dimensions before private ones. The result is null if
     * neither holds the index.
     */
    internal fun columnName(table: TableInfo, i: Int): String? {
        val rowType = table.table.t.rowType
        if (i < rowType.fieldList.size) {
            return rowType.fieldList[i].name
        } else {
            return table.calculatedDimensions.entries
                .find { it.value == i }?.key?.alias
                ?: table.privateDimensions.entries
                    .find { it.value == i }?.key?.alias
        }
    }

    /**
     * Uses the named sub-schema if it exists, otherwise the first sub-schema in map order,
     * otherwise null.
     */
    private fun defaultSchema(rootSchema: CalciteSchema, schemaName: String?): SchemaPlus? {
        if (schemaName != null) {
            val subSchema = rootSchema.subSchemaMap[schemaName]
            if (subSchema != null) {
                return subSchema.plus()
            }
        }
        if (rootSchema.subSchemaMap.isNotEmpty()) {
            return rootSchema.subSchemaMap.values.iterator().next().plus()
        }
        return null
    }

    private fun jdbcSchema(rootSchema: SchemaPlus?, internalSchemaName: String) =
        JdbcCatalogSchema.create(rootSchema, internalSchemaName, dataSource, null)

    /**
     * Lattice column ordinals run across all of a lattice's tables in sequence; this maps them to
     * ordinals local to one table. With firstColumn 7 and 3 columns, ordinals 7 to 9 become 0 to
     * 2, and 10 throws OutOfRange.
     */
    private class ArgumentTranslator(lattice: Lattice, val tableInfo: TableInfo, val builder: RexBuilder) : RexShuttle() {
        private val firstColumn: Int = lattice.firstColumn(tableInfo.table.alias)
        private val lastColumn: Int = firstColumn + tableInfo.columns().size

        override fun visitInputRef(inputRef: RexInputRef?): RexNode =
        builder.makeInputRef(inputRef!!.type, translateOrdinal(inputRef.index))

        private fun translateOrdinal(index: Int): Int {
            if (firstColumn > index || lastColumn - 1 < index) {
                throw OutOfRange
            }
            return index - firstColumn
        }

        // A base column maps straight to its local ordinal. A derived column's expression is
        // rewritten by this shuttle. If the result is a plain input reference, its index is
        // returned. Otherwise an extra expression with the same string form is reused, or the new
        // one is appended, and the column count plus its position is returned.
        fun translate(arg: Lattice.Column): Int {
            if (arg is Lattice.BaseColumn) {
                return translateOrdinal(arg.ordinal)
            } else if (arg is Lattice.DerivedColumn) {
                val e2 = arg.e.accept(this)
                if (e2 is RexInputRef) {
                    return e2.index
                }
                var found = -1
                for (i in tableInfo.extraExpressions.indices) {
                    val b = tableInfo.extraExpressions[i]
                    if (b.toString() == e2.toString()) {
                        found = i
                        break
                    }
                }
                val size = tableInfo.columns().size
                val i2: Int = if (found >= 0) {
                    found
                } else {
                    tableInfo.extraExpressions.add(e2)
                    tableInfo.extraExpressions.size - 1
                }
                return size + i2
            } else {
                throw AssertionError("unexpected: $arg")
            }
        }

        // start records the list size, and abort trims back to it, undoing every expression
        // appended since then.
        fun start(): Int {
            return tableInfo.extraExpressions.size
        }
        fun abort(i: Int) {
            while (tableInfo.extraExpressions.size > i) {
                tableInfo.extraExpressions.removeAt(tableInfo.extraExpressions.size - 1)
            }
        }

        // A single shared exception with no message, used to skip columns and measures that belong
        // to other tables.
        object OutOfRange : RuntimeException()
    }
    /**
     * Unparses the first name as raw literal text and the remaining names as unquoted identifiers,
     * separated by dots.
     */
    class SqlRawIdentifier(vararg names: String) : SqlIdentifier(ImmutableList.copyOf(names), SqlParserPos.ZERO) {
        override fun unparse(writer: SqlWriter, leftPrec: Int, rightPrec: Int) {
            val frame = writer.startList(SqlWriter.FrameTypeEnum.IDENTIFIER)
            var i = 0
            for (name in names) {
                writer.sep(".")
                if (i++ == 0) {
                    writer.literal(name)
                } else {
                    writer.identifier(name, false)
                }
            }
            writer.endList(frame)
        }
    }
    class RexToLookmlSqlNodeConverter(val tableAlias: String, val rowType: RelDataType) :
        RexToSqlNodeConverterImpl(RexSqlStandardConvertletTable()) {

        /**
         * Input references become table-qualified field references by field name instead of
         * ordinals.
         */
        override fun convertInputRef(ref: RexInputRef): SqlNode {
            return SqlLookmlIdentifier(tableAlias, rowType.fieldNames[ref.index])
        }
    }

    class SqlLookmlIdentifier(val table: String, val field: String) :
        SqlIdentifier(ImmutableList.of(table, field), SqlParserPos.ZERO) {

        override fun unparse(writer: SqlWriter, leftPrec: Int, rightPrec: Int) {
            // Writes, for example, ${orders.id}.
            writer.literal("\${$table.$field}")
        }
    }

    /**
     * First strips a leading exception class prefix such as
     * "org.apache.calcite.sql.validate.SqlValidatorException: " and Calcite's "From line ..."
     * range prefix. It then walks the cause chain; deeper validator or parse causes overwrite the
     * message, and context or parse causes set start and end. Parse messages also lose the
     * expected-token list and the trailing position clause. The stack trace is always the
     * outermost exception's.
     */
    private fun toMessage(e: Exception, sql: String): Message {
        var message = e.message ?: e.javaClass.name
        message = message.replace(Regex("^[a-zA-Z_0-9.]+: "), "")
        message = message.replace(Regex("^From line [0-9]+, column [0-9]+ to line [0-9]+, column [0-9]+: "), "")
        var start: Position? = null
        var end: Position? = null
        var e1: Throwable? = e
        while (true) {
            if (e1 is CalciteContextException) {
                start = position(e1.posLine, e1.posColumn, sql, false)
                end = position(e1.endPosLine, e1.endPosColumn, sql, true)
            }
            if (e1 is SqlValidatorException) {
                message = e1.message as String
            }
            if (e1 is SqlParseException) {
                message = e1.message as String
                if (message.contains("\nWas expecting one of")) {
                    message = message.substring(0, message.indexOf("\nWas expecting one of"))
                }
                message = message.replace(Regex(" at line [0-9]+, column [0-9]+\\.$"), "")
                val pos: SqlParserPos = e1.pos
                start = position(pos.lineNum, pos.columnNum, sql, false)
                end = position(pos.endLineNum, pos.endColumnNum, sql, true)
            }
            // e1 is never null here, since it starts as e and only takes non-null causes.
            val cause = e1!!.cause ?: break
            e1 = cause
        }
        // Trailing newlines and spaces are removed one character at a time.
        while (message.endsWith("\n") || message.endsWith(" ")) {
            message = message.substring(0, message.length - 1)
        }
        val stringWriter = StringWriter()
        e.printStackTrace(PrintWriter(stringWriter))
        val stack = stringWriter.toString()
        return Message(stack, message, start, end)
    }
    private fun position(line: Int, col: Int, sql: String, end: Boolean): Position =
        Position(line, col, SqlParserUtil.lineColToIndex(sql, line, col) + if (end) 1 else 0)
}
