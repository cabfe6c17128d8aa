/*
 * Turns command-line arguments into a JDBC connection spec, a SQL dialect, a statistics provider
 * and a parsed query list, then runs ModelInducer and prints the resulting LookML. The URI, user
 * and password are read by position first, then options are scanned until the first non-option
 * argument, which becomes the query file. perform returns 1 after printing usage or when no file
 * is given, and 0 after printing the model.
 */
package com.valdavio.induce

import com.google.common.collect.ImmutableMap
import com.valdavio.algebra.Dialects
import com.valdavio.jdbc.ConnectionSpec
import org.apache.calcite.materialize.SqlStatisticProvider
import org.apache.calcite.sql.SqlDialect
import org.apache.calcite.statistic.QuerySqlStatisticProvider
import java.io.File
import java.io.PrintStream
import java.util.Arrays
import java.util.Locale

/**
 * Frontend for command line tool to induce Lookml model
 *
 */
class Launcher internal constructor(val args: Array<String>, val out: PrintStream) {
  /**
   * Renders every QueryLogParser.Format constant as a bracketed, comma-separated list for the
   * usage text.
   */
  val formatNames = Arrays.toString(QueryLogParser.Format.values())
  val usageLines = listOf(
    "Usage: " + javaClass.`package`.name + " [--help] <jdbcUri> "
        + "<user> <password> <options> <queryFile>",
    "",
    "Options:",
    "  <uri>       JDBC URI",
    "  <user>      JDBC user name",
    "  <password>  JDBC password",
    "  --debug     Perform extra validation checks",
    "  --dialect <dialect>",
    "              Use given dialect",
    "  --format <format>",
    "              Assume query file is in given format;",
    "              formats are: " + formatNames,
    "  --schema <schema>",
    "              Use default schema",
    "  --statisticsProvider",
    "              Name of class that estimates row counts, primary",
    "              and foreign keys",
    "  --classLoader",
    "              Name of custom ClassLoader class"
  )

  fun perform(): Int {
    // With no arguments, or with --help as the first one, only the usage is printed, and the exit
    // code is 1.
    if (args.size < 1 || args[0] == "--help") {
      for (line in usageLines) {
        out.println(line)
      }
      return 1
    }
    var i = 0
    val url = args[i++]
    val user = args[i++]
    val password = args[i++]
    var schema: String? = null
    var dialectName: String? = null
    var statisticProviderName: String? = null
    var classLoaderName: String? = null
    var queryFileName: String? = null
    var format = QueryLogParser.Format.DEFAULT
    var debug = false

    // Each option with a value advances i past both the flag and its value; the first unrecognised
    // argument is taken as the query file and stops the scan, so anything after it is ignored.
    while (i < args.size) {
      if (i + 1 < args.size
        && args[i] == "--schema"
      ) {
        ++i
        schema = args[i++]
      } else if (i + 1 < args.size
        && args[i] == "--dialect"
      ) {
        ++i
        dialectName = args[i++]
      } else if (i + 1 < args.size
        && args[i] == "--statisticProvider"
      ) {
        ++i
        statisticProviderName = args[i++]
      } else if (i + 1 < args.size
        && args[i] == "--classLoader"
      ) {
        ++i
        classLoaderName = args[i++]
      } else if (i + 1 < args.size
        && args[i] == "--format"
      ) {
        ++i
        val formatName = args[i++]
        format = try {
          // Format names match case-insensitively through Locale.ROOT uppercasing, so "default"
          // selects DEFAULT; an unknown name becomes a RuntimeException listing the valid values.
          QueryLogParser.Format.valueOf(formatName.uppercase(Locale.ROOT))
        } catch (e: IllegalArgumentException) {
          val formatNames = Arrays.toString(QueryLogParser.Format.values())
          throw RuntimeException("unknown format $formatName; values are: $formatNames")
        }
      } else if (i + 1 < args.size
        && args[i] == "--debug"
      ) {
        // --debug takes no value, so only the flag itself is skipped.
        ++i
        debug = true
      } else {
        queryFileName = args[i]
        break
      }
    }
    val extras = ImmutableMap.of<String, String>()
    val connectionSpec = ConnectionSpec(url, null, user, password, null, schema, extras,
      classLoaderName)
    // The missing-file check comes after the connection spec is built but before any query parsing
    // or model induction.
    if (queryFileName == null) {
      out.println("File name is required")
      return 1
    }
    val queryList = QueryLogParser.parseQueryFile(File(queryFileName), format)
    // Without --dialect, the dialect is resolved from the product name "HSQLDB".
    val dialect: SqlDialect = Dialects.fromDatabaseProduct(dialectName ?: "HSQLDB")
    // Without a provider name, Calcite's silent caching query-based provider is used; otherwise it
    // is loaded reflectively through loadService.
    val statisticsProvider: SqlStatisticProvider = if (statisticProviderName == null) QuerySqlStatisticProvider.SILENT_CACHING_INSTANCE else
      loadService(statisticProviderName, SqlStatisticProvider::class.java)
    val modelInducer =
      ModelInducer(connectionSpec.dataSource, dialect, statisticsProvider, queryList, out, null, debug)

    val lookmlModel = modelInducer.induce()
    out.println(lookmlModel.lookmlString())
    return 0
  }

  /**
   * A name like "a.B" instantiates class a.B through its no-arg constructor, while "a.B#X"
   * instantiates a.B and returns its public field X read from that instance; clazz.cast then fails
   * if the object is not of the requested type.
   */
  private fun <T> loadService(serviceName: String, clazz: Class<T>): T {
    val service: Any
    if (serviceName.contains('#')) {
      val clazzName = serviceName.substring(0, serviceName.indexOf('#'))
      val cls = Class.forName(clazzName)
      val instance = cls.getDeclaredConstructor().newInstance()
      val fieldName = serviceName.substring(serviceName.indexOf('#') + 1)
      val field = cls.getField(fieldName)
      service = field.get(instance)
    } else {
      val cls = Class.forName(serviceName)
      service = cls.getDeclaredConstructor().newInstance()
    }
    return clazz.cast(service)
  }
}
