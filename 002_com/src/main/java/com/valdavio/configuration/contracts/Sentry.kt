/*
 * Builds a Sentry error-reporting settings record from the sentry section of a hierarchical
 * configuration. Unlike Search.create, create never returns null: it uses the prefix from
 * Utils.validatedChildPrefix as it is and reads all four keys under it.
 */
package com.valdavio.configuration.contracts

import com.valdavio.configuration.common.Utils
import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration

data class Sentry(
    val forceErrorEmails: Boolean,
    val errorEmailsTo: String,
    val reportBackendErrors: Boolean,
    val reportFrontendErrors: Boolean
) {

    companion object {
        private const val KLASS_KEY = "sentry"
        //  Key values within the sentry.<> key-value pair space
        private const val FORCE_ERROR_EMAILS_KEY: String = "force_error_emails"
        private const val ERROR_EMAILS_TO_KEY: String = "error_emails_to"
        private const val REPORT_BACKEND_ERRORS_KEY: String = "report_backend_errors"
        private const val REPORT_FRONTEND_ERRORS_KEY: String = "report_frontend_errors"

        fun create(
            configuration: ImmutableHierarchicalConfiguration,
            prefix: String=""
        ): Sentry {
            val safePrefix = Utils.validatedChildPrefix(configuration, prefix, KLASS_KEY)

            // Each boolean getter has no default and throws NoSuchElementException if its key is
            // missing.
            return Sentry(
                forceErrorEmails = configuration.getBoolean("${safePrefix}.${FORCE_ERROR_EMAILS_KEY}"),
                errorEmailsTo = configuration.getString("${safePrefix}.${ERROR_EMAILS_TO_KEY}"),
                reportBackendErrors = configuration.getBoolean("${safePrefix}.${REPORT_BACKEND_ERRORS_KEY}"),
                reportFrontendErrors = configuration.getBoolean("${safePrefix}.${REPORT_FRONTEND_ERRORS_KEY}")
            )
        }
    }
}
