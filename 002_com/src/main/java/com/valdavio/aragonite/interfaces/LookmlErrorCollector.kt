/*
 * Defines a collector of LookML issues, each made from a message template, an optional file and
 * line, and arguments, and flagged as userland, fatal, syntax, warning or runtime-only. Issues
 * come in through addIssueFromTemplate or through six methods named by severity that take a raw
 * message template. toUpstreamErrors packages the collected issues, and mergeUpstreamErrors folds
 * such a package into a collector, with options for a message prefix, ignoring warnings, forcing
 * userland and a source field name.
 */
package com.valdavio.aragonite.interfaces

interface LookmlErrorCollector : ErrorContainer {
    /**
     * Bundles a message template with the flags that the raw-message methods take separately, plus
     * argsExpected and allowedWithoutFileAndLineNumber.
     */
    interface LookmlErrorTemplate {
        val messageTemplate: String
        val userland: Boolean
        val fatal: Boolean
        val syntax: Boolean
        val warning: Boolean
        val argsExpected: Int
        val allowedWithoutFileAndLineNumber: Boolean
        val docsLink: String?
        val runtimeOnly: Boolean
    }

    /**
     * Keeps templateMsg and templateArgs apart from finalMessage, and adds explore and field names
     * that the severity methods don't take as parameters.
     */
    interface LookmlError {
        val templateMsg: String
        val fileAndLineNum: LookmlErrorCollector.FileAndLineNumber?
        val templateArgs: List<String>
        val userland: Boolean
        val fatal: Boolean
        val syntax: Boolean
        val warning: Boolean
        val exploreName: String?
        val docsLink: String?
        val finalMessage: String
        val runtimeOnly: Boolean
        val fieldName: String?
        val activeFieldName: String?
    }

    /**
     * toUpstreamErrors returns this type and mergeUpstreamErrors accepts it; toCollector turns it
     * back into a collector.
     */
    interface UpstreamLookmlErrors : ErrorContainer {
        fun toCollector(): LookmlErrorCollector
    }

    /**
     * Being a data class, equality and hashing come from file and lineNum.
     */
    data class FileAndLineNumber(val file: String, val lineNum: Int)

    /**
     * Unlike the severity methods, which return Unit, this returns a String and also accepts
     * fieldName, activeFieldName and a nullable forceUserland.
     */
    fun addIssueFromTemplate(
            template: LookmlErrorTemplate,
            fileAndLineNum: FileAndLineNumber? = null,
            templateArgs: List<String> = listOf(),
            fieldName: String? = null,
            activeFieldName: String? = null,
            forceUserland: Boolean? = null
    ): String

    /**
     * The severity methods share one parameter list, defaulting to no location, no arguments, not
     * userland, no docs link and not runtime-only.
     */
    fun fatalError(
            templateMsg: String,
            fileAndLineNum: FileAndLineNumber? = null,
            templateArgs: List<String> = listOf(),
            userland: Boolean = false,
            docsLink: String? = null,
            runtimeOnly: Boolean = false
    )

    fun error(
            templateMsg: String,
            fileAndLineNum: FileAndLineNumber? = null,
            templateArgs: List<String> = listOf(),
            userland: Boolean = false,
            docsLink: String? = null,
            runtimeOnly: Boolean = false
    )

    fun warn(
            templateMsg: String,
            fileAndLineNum: FileAndLineNumber? = null,
            templateArgs: List<String> = listOf(),
            userland: Boolean = false,
            docsLink: String? = null,
            runtimeOnly: Boolean = false
    )

    fun fatalSyntaxError(
            templateMsg: String,
            fileAndLineNum: FileAndLineNumber? = null,
            templateArgs: List<String> = listOf(),
            userland: Boolean = false,
            docsLink: String? = null,
            runtimeOnly: Boolean = false
    )

    fun syntaxError(
            templateMsg: String,
            fileAndLineNum: FileAndLineNumber? = null,
            templateArgs: List<String> = listOf(),
            userland: Boolean = false,
            docsLink: String? = null,
            runtimeOnly: Boolean = false
    )

    fun syntaxWarn(
            templateMsg: String,
            fileAndLineNum: FileAndLineNumber? = null,
            templateArgs: List<String> = listOf(),
            userland: Boolean = false,
            docsLink: String? = null,
            runtimeOnly: Boolean = false
    )

    fun toUpstreamErrors(): UpstreamLookmlErrors

    fun mergeUpstreamErrors(
            upstreamLookmlErrors: UpstreamLookmlErrors,
            msgPrefix: Pair<String, List<String>>? = null,
            ignoreLookmlWarnings: Boolean = false,
            forceUserland: Boolean? = null,
            fromFieldName: String? = null
    )
}
