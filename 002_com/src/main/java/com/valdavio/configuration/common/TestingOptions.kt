/*
 * Maps dotted testing configuration keys to the flat option names for test runs, seeds, output
 * files and database sizing. Most names keep the last key segment, but some differ, for example
 * testing.stats_file maps to test_stats_file.
 */
package com.valdavio.configuration.common

object TestingOptions {
  val configurationMap: Map<String, String> = mapOf(
      "testing.multi_test_slice" to "multi_test_slice",
      "testing.multi_test_task_name" to "multi_test_task_name",
      "testing.stats_file" to "test_stats_file",
      "testing.output_file" to "test_output_file",
      "testing.test_seed" to "test_seed",
      "testing.test_name" to "test_name",
      "testing.api_test_versions" to "api_test_versions",
      "testing.name" to "name",

      "testing.dialect_sql_log.enbaled" to "enable_dialect_sql_log",
      "testing.db_magnitude.value" to "db_magnitude",
      "testing.db_magnitude.settings" to "db_magnitude_settings",

      "testing.generate_assets" to "generate_assets",
      "testing.slow_sourcemaps" to "slow_sourcemaps",
      "testing.lookerdb_backtrace" to "lookerdb_backtrace"
  )
}
