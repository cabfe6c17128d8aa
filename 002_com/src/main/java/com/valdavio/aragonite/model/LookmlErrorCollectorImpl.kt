/*
 * Collects errors and warnings raised during LookML processing and hands them on to later stages.
 * Every public reporting method, template call and merge funnels into the private addIssue, which
 * builds a LookmlErrorImpl and files it into either the error list or the warning list. The
 * collector's own default location and explore name act as fallbacks applied at that single point.
 * Results can be exported as UpstreamErrorsImpl and merged into another collector, or turned back
 * into a fresh collector, so issues can travel between processing stages.
 */
package com.valdavio.aragonite.model

import com.valdavio.aragonite.interfaces.LookmlErrorCollector

/**
 * @param exploreName If provided, exploreName will be mixed into all errors added by this error collector.
 */
class LookmlErrorCollectorImpl(
    var defaultFileAndLineNum: LookmlErrorCollector.FileAndLineNumber? = null,
    private val exploreName: String? = null,
) : LookmlErrorCollector {

    /**
     * Set by any fatal issue and never cleared, so hasFatalErrors stays true even if later issues
     * are only warnings.
     */
    private var hasSeenFatalErrors: Boolean = false
    /**
     * Holds non-warning issues in insertion order, duplicates included; deduplication happens only
     * when errors() or warnings() is read.
     */
    private val errors = mutableListOf<LookmlErrorImpl>()
    private val warnings = mutableListOf<LookmlErrorImpl>()

    /**
     * @param warning never fatal
     * @param exploreName If provided, exploreName will be mixed into the added LookmlError.
     * @return final message
     */
    private fun addIssue(
        templateMsg: String,
        fileAndLineNum: LookmlErrorCollector.FileAndLineNumber?,
        templateArgs: List<String>,
        forceUserland: Boolean,
        warning: Boolean = false,
        fatal: Boolean = false,
        syntax: Boolean = false,
        exploreName: String? = null,
        docsLink: String? = null,
        runtimeOnly: Boolean = false,
        msgPrefix: Pair<String, List<String>>? = null,
        fieldName: String? = null,
        activeFieldName: String? = null,
    ): String {
        // A missing location falls back to defaultFileAndLineNum. The collector's own exploreName
        // takes precedence over the per-issue one, so merged issues are relabelled with this
        // collector's explore when it has one.
        val error = LookmlErrorImpl(
            templateMsgPassed = templateMsg,
            fileAndLineNum = fileAndLineNum ?: defaultFileAndLineNum,
            templateArgsPassed = templateArgs,
            userland = forceUserland,
            fatal = fatal,
            syntax = syntax,
            warning = warning,
            exploreName = this.exploreName ?: exploreName,
            docsLink = docsLink,
            runtimeOnly = runtimeOnly,
            msgPrefix = msgPrefix,
            fieldName = fieldName,
            activeFieldName = activeFieldName
        )

        // Fatal and warning are treated as mutually exclusive. Kotlin's assert is only checked
        // when JVM assertions are enabled.
        if (fatal) {
            assert(!warning)
            hasSeenFatalErrors = true
        }

        // Which list an issue lands in depends only on the warning flag, so a syntax warning also
        // goes to warnings.
        if (warning) {
            warnings.add(error)
        } else {
            errors.add(error)
        }

        // Reading finalMessage here forces the lazy substitution right away, so a template with
        // more (?) placeholders than arguments fails when the issue is added.
        return error.finalMessage
    }

    /**
     * Re-adds already built issues one by one, keeping each one's own flags. A non-null
     * forceUserland overrides every issue's userland, and fromFieldName only fills in issues that
     * have no field name.
     */
    private fun addIssues(
        issues: List<LookmlErrorCollector.LookmlError>,
        msgPrefix: Pair<String, List<String>>? = null,
        forceUserland: Boolean? = null,
        fromFieldName: String? = null,
    ) {
        // msgPrefix is applied on top of each issue's templateMsg, which already contains any
        // earlier prefix, so prefixes stack when issues are merged more than once.
        issues.forEach { issue ->
            addIssue(
                templateMsg = issue.templateMsg,
                fileAndLineNum = issue.fileAndLineNum,
                templateArgs = issue.templateArgs,
                forceUserland = forceUserland ?: issue.userland,
                syntax = issue.syntax,
                fatal = issue.fatal,
                warning = issue.warning,
                exploreName = issue.exploreName,
                docsLink = issue.docsLink,
                runtimeOnly = issue.runtimeOnly,
                msgPrefix = msgPrefix,
                fieldName = issue.fieldName ?: fromFieldName,
                activeFieldName = issue.activeFieldName
            )
        }
    }

    override fun addIssueFromTemplate(
        template: LookmlErrorCollector.LookmlErrorTemplate,
        fileAndLineNum: LookmlErrorCollector.FileAndLineNumber?,
        templateArgs: List<String>,
        fieldName: String?,
        activeFieldName: String?,
        forceUserland: Boolean?,
    ): String {
        // The argument count must match exactly. For example, a template expecting 2 arguments but
        // given listOf("a") throws before anything is recorded.
        if (template.argsExpected != templateArgs.size) {
            throw AssertionError("Error type $template expects ${template.argsExpected} args, instead got: $templateArgs")
        }
        // A missing location is accepted if the template allows it, if the collector has a default
        // location, or if forceUserland is explicitly true.
        if (!template.allowedWithoutFileAndLineNumber && fileAndLineNum == null) {
            if (defaultFileAndLineNum == null && forceUserland != true) {
                throw AssertionError("Error type $template requires fileAndLineNum")
            }
        }
        // An explicit forceUserland, even false, overrides the template's own userland setting.
        return addIssue(
            templateMsg = template.messageTemplate,
            templateArgs = templateArgs,
            forceUserland = forceUserland ?: template.userland,
            fileAndLineNum = fileAndLineNum,
            warning = template.warning,
            fatal = template.fatal,
            syntax = template.syntax,
            docsLink = template.docsLink,
            runtimeOnly = template.runtimeOnly,
            fieldName = fieldName,
            activeFieldName = activeFieldName
        )
    }

    override fun mergeUpstreamErrors(
        upstreamLookmlErrors: LookmlErrorCollector.UpstreamLookmlErrors,
        msgPrefix: Pair<String, List<String>>?,
        ignoreLookmlWarnings: Boolean,
        forceUserland: Boolean?,
        fromFieldName: String?,
    ) {
        // Decides which upstream issues to copy into this collector.
        val toMerge =
            if (ignoreLookmlWarnings)
                // With ignoreLookmlWarnings, all errors are kept but only userland warnings
                // survive. This path uses the deduplicated errors() and warnings(), whereas the
                // other path uses issues(), which is not deduplicated.
                upstreamLookmlErrors.errors() + upstreamLookmlErrors.warnings().filter { it.userland }
            else
                upstreamLookmlErrors.issues()
        addIssues(toMerge, msgPrefix, forceUserland, fromFieldName)
    }

    /**
     * The entry points from fatalError through syntaxWarn differ only in the fatal, syntax and
     * warning flags they pass to addIssue. Their return value is dropped.
     */
    override fun fatalError(
        templateMsg: String,
        fileAndLineNum: LookmlErrorCollector.FileAndLineNumber?,
        templateArgs: List<String>,
        userland: Boolean,
        docsLink: String?,
        runtimeOnly: Boolean
    ) {
        addIssue(
            templateMsg = templateMsg,
            fileAndLineNum = fileAndLineNum,
            templateArgs = templateArgs,
            forceUserland = userland,
            fatal = true,
            docsLink = docsLink,
            runtimeOnly = runtimeOnly
        )
    }

    override fun error(
        templateMsg: String,
        fileAndLineNum: LookmlErrorCollector.FileAndLineNumber?,
        templateArgs: List<String>,
        userland: Boolean,
        docsLink: String?,
        runtimeOnly: Boolean
    ) {
        addIssue(
            templateMsg = templateMsg,
            fileAndLineNum = fileAndLineNum,
            templateArgs = templateArgs,
            forceUserland = userland,
            docsLink = docsLink,
            runtimeOnly = runtimeOnly
        )
    }

    override fun warn(
        templateMsg: String,
        fileAndLineNum: LookmlErrorCollector.FileAndLineNumber?,
        templateArgs: List<String>,
        userland: Boolean,
        docsLink: String?,
        runtimeOnly: Boolean
    ) {
        addIssue(
            templateMsg = templateMsg,
            fileAndLineNum = fileAndLineNum,
            templateArgs = templateArgs,
            forceUserland = userland,
            warning = true,
            docsLink = docsLink,
            runtimeOnly = runtimeOnly
        )
    }

    override fun fatalSyntaxError(
        templateMsg: String,
        fileAndLineNum: LookmlErrorCollector.FileAndLineNumber?,
        templateArgs: List<String>,
        userland: Boolean,
        docsLink: String?,
        runtimeOnly: Boolean
    ) {
        addIssue(
            templateMsg = templateMsg,
            fileAndLineNum = fileAndLineNum,
            templateArgs = templateArgs,
            forceUserland = userland,
            fatal = true,
            syntax = true,
            docsLink = docsLink,
            runtimeOnly = runtimeOnly
        )
    }

    override fun syntaxError(
        templateMsg: String,
        fileAndLineNum: LookmlErrorCollector.FileAndLineNumber?,
        templateArgs: List<String>,
        userland: Boolean,
        docsLink: String?,
        runtimeOnly: Boolean
    ) {
        addIssue(
            templateMsg = templateMsg,
            fileAndLineNum = fileAndLineNum,
            templateArgs = templateArgs,
            forceUserland = userland,
            syntax = true,
            docsLink = docsLink,
            runtimeOnly = runtimeOnly
        )
    }

    override fun syntaxWarn(
        templateMsg: String,
        fileAndLineNum: LookmlErrorCollector.FileAndLineNumber?,
        templateArgs: List<String>,
        userland: Boolean,
        docsLink: String?,
        runtimeOnly: Boolean
    ) {
        addIssue(
            templateMsg = templateMsg,
            fileAndLineNum = fileAndLineNum,
            templateArgs = templateArgs,
            forceUserland = userland,
            warning = true,
            syntax = true,
            docsLink = docsLink,
            runtimeOnly = runtimeOnly
        )
    }

    /**
     * Two issues count as duplicates when both their location and their substituted message are
     * equal, and the first occurrence is kept.
     */
    override fun errors(): List<LookmlErrorCollector.LookmlError> = errors.distinctBy {
        it.fileAndLineNum to it.finalMessage
    }

    override fun warnings(): List<LookmlErrorCollector.LookmlError> =
        warnings.distinctBy { it.fileAndLineNum to it.finalMessage }

    /**
     * Reads the raw lists, not errors() and warnings(), so duplicates are kept.
     */
    override fun issues(): List<LookmlErrorCollector.LookmlError> = errors + warnings

    override fun hasFatalErrors(): Boolean = hasSeenFatalErrors

    /**
     * The upstream object receives the same list objects rather than copies.
     */
    override fun toUpstreamErrors(): LookmlErrorCollector.UpstreamLookmlErrors = UpstreamErrorsImpl(
        errors = errors,
        warnings = warnings
    )

    /**
     * One recorded issue; an optional msgPrefix is folded into both the message and its arguments
     * when the issue is built.
     */
    class LookmlErrorImpl(
        templateMsgPassed: String,
        override val fileAndLineNum: LookmlErrorCollector.FileAndLineNumber?,
        templateArgsPassed: List<String>,
        override val userland: Boolean,
        override val fatal: Boolean,
        override val syntax: Boolean,
        override val warning: Boolean,
        override val exploreName: String? = null,
        override val docsLink: String? = null,
        override val runtimeOnly: Boolean = false,
        private val msgPrefix: Pair<String, List<String>>? = null,
        override val fieldName: String? = null,
        override val activeFieldName: String? = null
    ) : LookmlErrorCollector.LookmlError {
        // Prefix arguments go first so that they line up with the prefix's placeholders, which
        // also come first.
        override val templateArgs: List<String> =
            if (msgPrefix != null) msgPrefix.second + templateArgsPassed else templateArgsPassed
        // For example, prefix ("In (?): ", ["v"]) combined with "Bad (?)" and ["x"] gives "In (?):
        // Bad (?)" with ["v", "x"].
        override val templateMsg: String =
            if (msgPrefix != null) msgPrefix.first + templateMsgPassed else templateMsgPassed

        // Each literal "(?)" is replaced left to right by the next argument, so the example gives
        // "In v: Bad x". Extra arguments are ignored, while too few throw
        // IndexOutOfBoundsException.
        override val finalMessage: String by lazy {
            var counter = 0
            templateMsg.replace("""\(\?\)""".toRegex()) {
                templateArgs[counter++]
            }
        }
    }

    /**
     * A read-only view of another collector's issue lists, used for merging.
     */
    class UpstreamErrorsImpl(
        private val errors: List<LookmlErrorImpl>,
        private val warnings: List<LookmlErrorImpl>
    ) : LookmlErrorCollector.UpstreamLookmlErrors {
        /**
         * The new collector has no default location and no exploreName. Issues keep their own
         * prefixed messages, so no prefix is added a second time.
         */
        override fun toCollector(): LookmlErrorCollector {
            val newCollector = LookmlErrorCollectorImpl()
            newCollector.addIssues(this.issues())
            return newCollector
        }

        override fun errors(): List<LookmlErrorCollector.LookmlError> = errors.distinctBy {
            it.fileAndLineNum to it.finalMessage
        }

        override fun warnings(): List<LookmlErrorCollector.LookmlError> =
            warnings.distinctBy { it.fileAndLineNum to it.finalMessage }

        override fun issues(): List<LookmlErrorCollector.LookmlError> = errors + warnings

        /**
         * Derived from the fatal flag of the stored errors rather than from a separate field.
         */
        override fun hasFatalErrors(): Boolean = errors.any { it.fatal }
    }
}
