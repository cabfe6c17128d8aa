/*
 * Maps dotted telemetry keys, grouped under logging, monitoring and tracing, to flat lower-case
 * option names. The dotted form matches the parent.child prefix joining that validatedChildPrefix
 * builds.
 */
package com.valdavio.configuration.common

object TelemetryOptions {
  /**
   * Some keys here, such as the stats host ip and port and git performance logging, also appear in
   * the environment variable map, where the same key maps to an upper-case name.
   */
  val configurationMap: Map<String, String> = mapOf(
      "telemetry.logging.level" to "log_level",
      "telemetry.logging.format" to "log_format",
      "telemetry.logging.log_to_file" to "log_to_file",
      "telemetry.logging.disable_db_log" to "disable_db_log",
      "telemetry.logging.git_performance_logging" to "git_performance_logging",

      "telemetry.monitoring.statd.host_ip" to "dogstatsd_host_ip",
      "telemetry.monitoring.statd.host_port" to "dogstatsd_host_port",
      "telemetry.monitoring.port" to "monitoring_port",
      "telemetry.monitoring.sentry.force_error_emails" to "force_error_emails",
      "telemetry.monitoring.sentry.error_emails_to" to "error_emails_to",
      "telemetry.monitoring.sentry.report_backend_errors" to "report_backend_errors",
      "telemetry.monitoring.sentry.report_frontend_errors" to "report_frontend_errors",

      "telemetry.tracing.cloud.json_file" to "cloud_trace_json_file",
      "telemetry.tracing.cloud.sample_rate" to "cloud_trace_sample_rate"
  )
}
