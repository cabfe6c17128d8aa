/*
 * Builds an immutable Testing settings record from a hierarchical Apache Commons configuration.
 * The companion's create asks Utils for the child prefix of the "testing" section. It then reads
 * ten string values and four boolean values by appending each relative key to that prefix. Finally
 * it passes them by position to the private constructor, so outside code builds instances through
 * create.
 */
package com.valdavio.configuration.contracts

import com.valdavio.configuration.common.Utils
import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration

data class Testing private constructor(val multiTestSlice: String,
                                       val multiTestTaskName: String,
                                       val statsFile: String,
                                       val outputFile: String,
                                       val testSeed: String,
                                       val testName: String,
                                       val apiTestVersions: String,
                                       val name: String,
                                       val dialectSqlLog: Boolean,
                                       val DBMagnitudeValue: String,
                                       val DBMagnitudeSettings: String,
                                       val generateAssets: Boolean,
                                       val slowSourcemaps: Boolean,
                                       val lookerDBBacktrace: Boolean) {
  companion object {
    /**
     * Section name handed to Utils.validatedChildPrefix; every other key below is relative to the
     * prefix that call returns.
     */
    private const val KLASS_KEY = "testing"
    private const val MULTI_TEST_SLICE_KEY = "multi_test_slice"
    private const val MULTI_TEST_TASK_NAME_KEY = "multi_test_task_name"
    private const val STATS_FILE_KEY = "stats_file"
    private const val OUTPUT_FILE_KEY = "output_file"
    private const val TEST_SEED_KEY = "test_seed"
    private const val TEST_NAME_KEY = "test_name"
    private const val API_TEST_VERSIONS_KEY = "api_test_versions"
    private const val NAME_KEY = "name"
    private const val DIALECT_SQL_LOG_ENABLED_KEY = "dialect_sql_log.enbaled"
    /**
     * Dotted keys such as this one address a node nested one level below the section under the
     * default expression engine.
     */
    private const val DB_MAGNITUDE_VALUE_KEY = "db_magnitude.value"
    private const val DB_MAGNITUDE_SETTINGS_KEY = "db_magnitude.settings"
    private const val GENERATE_ASSETS_KEY = "generate_assets"
    private const val SLOW_SOURCEMAPS_KEY = "slow_sourcemaps"
    private const val LOOKERDB_BACKTRACE_KEY = "lookerdb_backtrace"

    /**
     * Callers reading this section inside a larger one pass that enclosing prefix; otherwise it
     * defaults to an empty string.
     */
    fun create(configuration: ImmutableHierarchicalConfiguration, prefix:String=""): Testing {
      val childPrefix = Utils.validatedChildPrefix(configuration, prefix, KLASS_KEY)

      // Each lookup joins childPrefix, a dot and the key, so a prefix of "app.testing" would read
      // "app.testing.multi_test_slice"; getString returns null for an absent key rather than
      // throwing.
      val multiTestSlice = configuration.getString("$childPrefix.$MULTI_TEST_SLICE_KEY")
      val multiTestTaskName = configuration.getString("$childPrefix.$MULTI_TEST_TASK_NAME_KEY")
      val statsFile = configuration.getString("$childPrefix.$STATS_FILE_KEY")
      val outputFile = configuration.getString("$childPrefix.$OUTPUT_FILE_KEY")
      val testSeed = configuration.getString("$childPrefix.$TEST_SEED_KEY")
      val testName = configuration.getString("$childPrefix.$TEST_NAME_KEY")
      val apiTestVersions = configuration.getString("$childPrefix.$API_TEST_VERSIONS_KEY")
      val name = configuration.getString("$childPrefix.$NAME_KEY")
      // getBoolean without a default throws NoSuchElementException for an absent key, so each of
      // the four flags must be present.
      val dialectSqlLog = configuration.getBoolean("$childPrefix.$DIALECT_SQL_LOG_ENABLED_KEY")
      val dbMagnitudeValue = configuration.getString("$childPrefix.$DB_MAGNITUDE_VALUE_KEY")
      val dbMagnitudeSettings = configuration.getString("$childPrefix.$DB_MAGNITUDE_SETTINGS_KEY")
      val generateAssets = configuration.getBoolean("$childPrefix.$GENERATE_ASSETS_KEY")
      val slowSourcemaps = configuration.getBoolean("$childPrefix.$SLOW_SOURCEMAPS_KEY")
      val lookerDbBacktrace = configuration.getBoolean("$childPrefix.$LOOKERDB_BACKTRACE_KEY")

      // The arguments are positional, so their order must track the constructor's parameter order
      // exactly.
      return Testing(
        multiTestSlice,
        multiTestTaskName,
        statsFile,
        outputFile,
        testSeed,
        testName,
        apiTestVersions,
        name,
        dialectSqlLog,
        dbMagnitudeValue,
        dbMagnitudeSettings,
        generateAssets,
        slowSourcemaps,
        lookerDbBacktrace
      )
    }
  }
}
