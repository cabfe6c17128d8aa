package com.valdavio.aragonite.prepare

import com.google.common.html.HtmlEscapers
import com.google.common.net.UrlEscapers
import com.valdavio.aragonite.Aragonite
import com.valdavio.aragonite.interfaces.FieldFromView
import com.valdavio.aragonite.interfaces.LiquidContext
import com.valdavio.aragonite.interfaces.LiquidHandler
import com.valdavio.aragonite.interfaces.LiquidRowCellGetter
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.QueryInternalParameters
import com.valdavio.aragonite.interfaces.QueryParams
import com.valdavio.aragonite.model.LookmlErrorTemplate
import com.valdavio.aragonite.model.LookmlExplore
import com.valdavio.aragonite.model.LookmlField
import com.valdavio.common.LazyMap
import com.valdavio.liquid.LiquidParseException
import com.valdavio.liquid.LiquidTemplate
import com.valdavio.lookml_common.LookmlFieldBaseType
import liqp.ParseSettings
import liqp.TemplateContext
import liqp.filters.Filter
import liqp.nodes.FilterNode
import liqp.nodes.LNode
import liqp.nodes.OutputNode
import liqp.parser.v4.NodeVisitor
import liqp.tags.Tag
import liquid.parser.v4.LiquidParser

/**
 * One renderer serves one explore and query. When preprocessor is null, field lookups give an
 * empty map, the parameter tag renders an empty string and the condition tag renders "1=1".
 * accessFilterConditionMap maps a field name to access-filter strings, and a null entry means the
 * current user has no value for that filter.
 */
class LookmlLiquidRenderer(
    internal val explore: LookmlExplore,
    internal val queryParams: QueryParams,
    internal val internalParams: QueryInternalParameters,
    internal val errorCollector: LookmlErrorCollector,
    private val preprocessor: Preprocessor?,
    private val accessFilterConditionMap: Map<String, List<String?>> = mapOf(),
) : LiquidHandler {

    // tracks user_attribute names and values used within the Liquid template strings,
    // exposed through userAttributesUsed()
    private val userAttributesUsed = mutableMapOf<String, UserAttributeUsage>()

    /**
     * userAttributeValue is fixed at first use. inSql starts from the first render type and
     * afterwards can only change from false to true.
     */
    private class UserAttributeUsage(
        val userAttributeValue: String?,
        var inSql: Boolean,
    )

    /**
     * Records one user-attribute read. With getOrPut the value from the first read is kept, and a
     * later read only upgrades inSql. Example: a read from HTML creates the entry with inSql
     * false, and a later read from SQL sets it to true while leaving the stored value as it was.
     */
    private fun addUserAttributeUsage(
        renderType: LiquidHandler.LiquidRenderType,
        attrName: String,
        value: String?,
    ) {
        val usage =
            userAttributesUsed.getOrPut(attrName) {
                UserAttributeUsage(value, renderType.isSqlContext)
            }
        if (renderType.isSqlContext && !usage.inSql) {
            usage.inSql = true
        }
    }

    /**
     * Returns a new map from attribute name to the value seen at first use. With inSqlOnly, only
     * attributes read at least once in an SQL-context render are kept.
     */
    fun userAttributesUsed(inSqlOnly: Boolean = false) =
        userAttributesUsed.let { original ->
            if (inSqlOnly) original.filter { (_, usage) -> usage.inSql } else original
        }.mapValues { (_, usage) -> usage.userAttributeValue }

    /**
     * Converts the issues gathered so far in the shared collector; the collector is the one passed
     * in, so it may also hold issues added outside this renderer.
     */
    fun issues() = errorCollector.toUpstreamErrors()

    /**
     * Result of rendering one string under every totals context the query needs. SimpleResult is
     * used when the output cannot differ between contexts.
     */
    sealed class MultiContextLiquidRenderResult {
        abstract val mainResult: String
        // True only for a ContextualResult that has a totals or row-totals rendering. A
        // grand-totals result is produced only when both of those exist, so it is not checked on
        // its own.
        val isContextual get() = (this is ContextualResult && (totalsResult != null || rowTotalsResult != null))

        abstract fun forContext(totalsContext: QueryParams.TotalsContext): String

        data class SimpleResult(override val mainResult: String) : MultiContextLiquidRenderResult() {
            override fun forContext(totalsContext: QueryParams.TotalsContext) = mainResult
        }

        data class ContextualResult(
            override val mainResult: String,
            val totalsResult: String?,
            val rowTotalsResult: String?,
            val grandTotalsResult: String?,
        ) : MultiContextLiquidRenderResult() {
            /**
             * Picks the rendering for the given totals context and falls back to mainResult when
             * that rendering was not produced. Any other context, such as MAIN, gets mainResult.
             */
            override fun forContext(totalsContext: QueryParams.TotalsContext): String {
                return when (totalsContext) {
                    QueryParams.TotalsContext.TOTAL -> totalsResult ?: mainResult
                    QueryParams.TotalsContext.ROW_TOTAL -> rowTotalsResult ?: mainResult
                    QueryParams.TotalsContext.GRAND_TOTAL -> grandTotalsResult ?: mainResult
                    else -> mainResult
                }
            }
        }
    }

    /**
     * Carries a message that has already been added to errorCollector. renderLiquid catches it and
     * outputs the message in place of the rendered template.
     */
    class LiquidRenderError(val lookmlErrorMsg: String) : Exception()

    /**
     * Template context for one render. Keys missing from liquidMap are resolved as view or field
     * names of the explore, qualified by viewName. totalsContext decides which selected fields
     * count when checking whether a view is in the query.
     */
    internal inner class QueryLiquidContext(
        internal val liquidMap: Map<String, Any?>,
        private val viewName: String,
        private val forFieldName: String?,
        val renderType: LiquidHandler.LiquidRenderType,
        internal val totalsContext: QueryParams.TotalsContext,
        val fileAndLineNum: LookmlErrorCollector.FileAndLineNumber,
        private val variableNotFoundErrorsAreFatal: Boolean = true,
    ) : LiquidContext(liquidMap) {
        /**
         * Reported through getSawContextDependentLiquid, and multiContextualLiquidRender reads it
         * to decide whether to render the totals variants. It starts false for each new context.
         */
        private var sawContextDependentLiquid = false

        override fun getSawContextDependentLiquid() = sawContextDependentLiquid

        fun setSawContextDependentLiquid(sawContextDependentLiquid: Boolean) {
            this.sawContextDependentLiquid = sawContextDependentLiquid
        }

        /**
         * Null when "row" is missing or is not a LiquidRowCellGetter. For example, the default
         * HTML/URL runtime map sets "row" to an empty string, so the cast gives null and
         * LiquidField renders as empty.
         */
        internal val row = liquidMap["row"] as? LiquidRowCellGetter

        /**
         * Exposes the enclosing renderer to helpers that receive only the context.
         */
        internal val renderer: LookmlLiquidRenderer get() = this@LookmlLiquidRenderer

        /**
         * "_field" resolves to the field being rendered when forFieldName is set, even if the map
         * has its own "_field". Any other key with a null map value, whether absent or mapped to
         * null, falls through to the view and field lookup, which may record an error or throw.
         */
        override operator fun get(key: String): Any? {
            val fromSuper = super.get(key)
            if (key == "_field" && forFieldName != null) {
                return liquidFieldForKey(forFieldName)
            }
            return fromSuper ?: liquidViewForKey(key)
        }

        /**
         * Reports true for keys in the map and for any name that explore.getField finds. Unlike
         * get, the key is not qualified by the current view here.
         */
        override fun containsKey(key: String?) =
            key != null && (super.containsKey(key) || explore.getField(key) != null)

        /**
         * Resolves a top-level key by checking two things: whether it names the current view, the
         * explore's base view or a join, and whether the key, qualified by the current view, names
         * a field. When both hold, the field wins and the view lookup is its lazy fallback. When
         * neither holds, the outcome depends on variableNotFoundErrorsAreFatal.
         */
        private fun liquidViewForKey(firstLiquidKey: String): Map<String, Any?>? {
            val scopedName = LookmlExplore.qualifiedName(firstLiquidKey, viewName)
            val mightBeView =
                firstLiquidKey == viewName || firstLiquidKey == explore.viewName || explore.joinMap.containsKey(firstLiquidKey)
            val mightBeField = explore.getField(scopedName) != null
            val viewGetter = LiquidViewGetter(this, firstLiquidKey)
            return when {
                mightBeView && mightBeField -> {
                    liquidFieldForKey(scopedName, fallbackIfViewScopeAmbiguity = viewGetter)
                }

                mightBeView -> {
                    viewGetter()
                }

                mightBeField -> {
                    liquidFieldForKey(scopedName)
                }

                // In fatal mode the message is recorded and thrown, and renderLiquid then prints
                // it in place of the whole template's output.
                variableNotFoundErrorsAreFatal -> {
                    val msg = errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.LIQUID_VARIABLE_NOT_FOUND,
                        fileAndLineNum,
                        listOf(firstLiquidKey)
                    )
                    throw LiquidRenderError(msg)
                }

                else -> {
                    // In non-fatal mode only a lesser issue is recorded and the variable is null,
                    // so Liquid renders it as empty.
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.LIQUID_VARIABLE_NOT_FOUND_NOT_FATAL,
                        fileAndLineNum,
                        listOf(firstLiquidKey)
                    )
                    null
                }
            }
        }

        /**
         * Decides whether a view takes part in the query. It is false without a preprocessor and
         * true for the base view. Otherwise the join must be active; the !! fails if it is not. A
         * join whose on flag is false counts only when at least one of its fields is selected
         * under this context's totalsContext.
         */
        internal fun liquidViewInQuery(liquidKey: String): Boolean {
            val pp = preprocessor ?: return false
            if (liquidKey == explore.viewName) {
                return true
            }
            val foundJoin = pp.getJoinIfActive(liquidKey)!!
            if (!foundJoin.on) {
                val anyFieldSelected = foundJoin.fieldNamesInJoin.any { name ->
                    val fieldInQuery = pp.getFieldIfActive(name)
                    fieldInQuery?.isSelected(totalsContext) ?: false
                }
                if (!anyFieldSelected) {
                    return false
                }
            }
            return true
        }

        /**
         * Looks up a field by its view-qualified name, with the same fatal or non-fatal handling
         * as liquidViewForKey when it is missing. With a preprocessor it returns a lazy
         * LiquidField built from the field that activateField returns; without one it returns an
         * empty map.
         */
        internal fun liquidFieldForKey(
            liquidKey: String,
            fallbackIfViewScopeAmbiguity: (() -> Map<String, Any?>?)? = null,
        ): Map<String, Any?>? {
            val baseField = explore.getField(LookmlExplore.qualifiedName(liquidKey, viewName))
            if (baseField == null) {
                if (variableNotFoundErrorsAreFatal) {
                    val msg = errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.LIQUID_VARIABLE_NOT_FOUND,
                        fileAndLineNum,
                        listOf(liquidKey)
                    )
                    throw LiquidRenderError(msg)
                } else {
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.LIQUID_VARIABLE_NOT_FOUND_NOT_FATAL,
                        fileAndLineNum,
                        listOf(liquidKey)
                    )
                    return null
                }
            }

            val pp = preprocessor ?: return emptyMap()
            val activeField = pp.activateField(baseField.name)!!
            return getLiquidField(activeField, fallbackIfViewScopeAmbiguity)
        }

        /**
         * The fallback is wrapped in lazy so the view lookup runs at most once, and only if
         * LiquidFieldLookup asks for it.
         */
        private fun getLiquidField(
            activeField: ActiveField,
            fallbackIfViewScopeAmbiguity: (() -> Map<String, Any?>?)?,
        ): LiquidField {
            return LiquidField(
                activeField.baseField.name,
                row,
                LiquidFieldLookup(this, activeField, lazy { fallbackIfViewScopeAmbiguity?.invoke() }),
            )
        }
    }

    /**
     * Map of a field's Liquid properties. Each entry is computed by finder when first read,
     * through LazyMap. Printing the field itself goes through toString instead.
     */
    private class LiquidField(
        private val name: String,
        private val row: LiquidRowCellGetter?,
        finder: (String) -> Any?,
    ) : LazyMap<String, Any?>(finder = finder) {
        /**
         * Outputs the field's cell from the current row, HTML-escaped. A null cell or value gives
         * an empty string. Example: a cell value of a<b prints as a&lt;b.
         */
        override fun toString(): String {
            return if (row != null) {
                escapeHtml(row[name]?.getValue()?.toString() ?: "")
            } else {
                ""
            }
        }
    }

    /**
     * Handles the parameter tag. The tag's first node is rendered to get a field name, which must
     * resolve in the context to a LiquidField and exist in the explore once qualified by
     * viewNameContext. The SQL comes from writeSql, which subclasses override. A blank name or an
     * unknown field records an error and throws.
     */
    open inner class ParameterTag(
        private val viewNameContext: String,
        protected val fileAndLineNum: LookmlErrorCollector.FileAndLineNumber,
        tagName: String = "parameter",
    ) : Tag(tagName) {
        override fun render(context: TemplateContext, vararg nodes: LNode): Any {
            val renderedArg = nodes[0].render(context) as? String
            if (renderedArg.isNullOrBlank()) {
                val msg = errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.PARAMETER_LIQUID_NO_FIELD_PROVIDED_ERROR,
                    fileAndLineNum,
                )
                throw LiquidRenderError(msg)
            }
            // Looking the name up through the context checks that it resolves to a field and not
            // to a view or plain value. The lookup can itself record an error and throw when the
            // name is unknown.
            val inContext = context.get(renderedArg)
            val fieldNameForParameter = LookmlExplore.qualifiedName(renderedArg, viewNameContext)
            if (inContext is LiquidField &&
                explore.getField(fieldNameForParameter) != null
            ) {
                val pp = preprocessor ?: return ""
                val activeField = pp.activateField(fieldNameForParameter)!!
                return writeSql(activeField)
            } else {
                val msg = errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.PARAMETER_LIQUID_FIELD_NOT_FOUND_ERROR,
                    fileAndLineNum,
                    listOf(renderedArg)
                )
                throw LiquidRenderError(msg)
            }
        }

        /**
         * Default output is the field's parameter value as SQL text.
         */
        protected open fun writeSql(activeField: ActiveField) = activeField.getAsParameter().toString()
    }

    /**
     * Handles the capture tag, which is not supported. Rendering it records an error and throws,
     * so the message takes the template's place.
     */
    inner class CaptureTag(
        protected val fileAndLineNum: LookmlErrorCollector.FileAndLineNumber?,
    ) : Tag("capture") {
        override fun render(context: TemplateContext, vararg nodes: LNode): Any {
            val msg = errorCollector.addIssueFromTemplate(
                LookmlErrorTemplate.LIQUID_CAPTURE_NOT_SUPPORTED_ERROR,
                fileAndLineNum,
            )
            throw LiquidRenderError(msg)
        }
    }

    /**
     * Base for date_start and date_end. Both reuse the parameter tag's name checks and turn the
     * query's filter on that field into one side of its date boundaries.
     */
    abstract inner class DateBoundaryBaseTag(
        viewNameContext: String,
        fileAndLineNum: LookmlErrorCollector.FileAndLineNumber,
        tagName: String,
    ) : ParameterTag(viewNameContext, fileAndLineNum, tagName) {
        abstract fun sqlFromBoundaries(boundaries: Pair<String?, String?>): String?
        override fun writeSql(activeField: ActiveField): String {
            // A field with no filter, or a blank one, renders the SQL literal NULL rather than an
            // empty string, so the surrounding SQL stays valid.
            val rawFilterVal = queryParams.filters[activeField.baseField.name]
            if (rawFilterVal.isNullOrBlank()) {
                return "NULL"
            }
            val boundaries = activeField.getBoundaries(rawFilterVal)
            // A filter that yields several boundary pairs cannot map to one value. The issue names
            // the field and this tag's name and carries no file position.
            if (boundaries.size > 1) {
                val msg = errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.MORE_THAN_ONE_FILTER_FOR_LIQUID_DATE_BOUNDARY_TAG,
                    null,
                    listOf(activeField.baseField.name, name),
                )
                throw LiquidRenderError(msg)
            }
            // The subclass picks one side of the pair, and an open side (null) also renders as
            // NULL.
            return sqlFromBoundaries(boundaries.first()) ?: "NULL"
        }
    }

    /**
     * Finds a source position for error messages: the one passed in, else the position of the view
     * named viewNameContext, else the explore's own position.
     */
    private fun resolveFileAndLineNum(
        fileAndLineNumPassed: LookmlErrorCollector.FileAndLineNumber?,
        viewNameContext: String?
    ): LookmlErrorCollector.FileAndLineNumber {
        var number = fileAndLineNumPassed
        if (number == null) {
            number = explore.aliasedViewMap[viewNameContext]?.fileAndLineNum
        }
        if (number == null) {
            number = explore.exploreFileAndLineNumber
        }
        return number
    }

    /**
     * Builds the tags for each call because they capture viewNameContext, forField and the
     * resolved file position. Filters are the same for every call, and the HTML escape visitor is
     * added only for HTML renders.
     */
    override fun createLiquidTemplate(
        liquidString: String,
        viewNameContext: String,
        forField: FieldFromView?,
        fileAndLineNum: LookmlErrorCollector.FileAndLineNumber?,
        liquidRenderType: LiquidHandler.LiquidRenderType,
    ): LiquidTemplate {
        val fileAndLineNum = resolveFileAndLineNum(fileAndLineNum, viewNameContext)
        // Handles the condition tag. With one node the tag gave no field, so forField is used and
        // that node's text is the SQL expression to filter. With two nodes the first names the
        // field and the second gives the expression.
        val conditionTag =
            object : Tag("condition") {
                override fun render(context: TemplateContext, vararg nodes: LNode): Any {
                    val isImplicitField = nodes.size == 1
                    val renderedFirstArg = nodes[0].render(context) as? String
                    val fieldWithFilter = if (!isImplicitField && renderedFirstArg != null) {
                        val inContext = context.get(renderedFirstArg)
                        val fieldNameForConditionFilter = LookmlExplore.qualifiedName(renderedFirstArg, viewNameContext)
                        if (inContext !is LiquidField || explore.getField(fieldNameForConditionFilter) == null) {
                            val msg = errorCollector.addIssueFromTemplate(
                                LookmlErrorTemplate.CONDITION_LIQUID_FIELD_NOT_FOUND_ERROR,
                                fileAndLineNum,
                                listOf(renderedFirstArg),
                            )
                            throw LiquidRenderError(msg)
                        }
                        // The trailing newline ends the SQL line comment so that SQL after the tag
                        // is not commented out.
                        val pp = preprocessor
                            ?: return "1=1 -- no filter on '$fieldNameForConditionFilter'\n"
                        pp.activateField(fieldNameForConditionFilter)!!.baseField
                    } else {
                        if (forField == null) {
                            val msg = errorCollector.addIssueFromTemplate(
                                LookmlErrorTemplate.CONDITION_LIQUID_NO_FIELD_PROVIDED_ERROR,
                                fileAndLineNum,
                            )
                            throw LiquidRenderError(msg)
                        }
                        forField
                    }

                    val exprForFilter =
                        if (isImplicitField) renderedFirstArg else nodes[1].render(context) as? String
                    // Access-filter conditions come first, then the query's own filter on the
                    // field. Blank fragments are dropped, and the rest are joined with AND.
                    // Example: one access filter and one query filter give two fragments joined by
                    // a newline and "AND". With none the tag renders "1=1", which leaves the WHERE
                    // clause unchanged.
                    val filterSqls = mutableListOf<String>()
                    fieldWithFilter.name.let { fieldName ->
                        accessFilterConditionMap[fieldName]?.forEach { afFilterString ->
                            if (afFilterString == null) {
                                errorCollector.addIssueFromTemplate(
                                    LookmlErrorTemplate.ACCESS_FILTER_UNSET_FOR_USER,
                                    fileAndLineNum,
                                    listOf(fieldWithFilter.name, explore.model.name)
                                )
                                // A user without a value for a required access filter gets "1=0",
                                // so the condition matches no rows.
                                filterSqls.add("1=0 /* no access filter on set on '$fieldName' for this user */")
                            } else {
                                val sql = explore.sqlGenerationHelper.generateFilter(
                                    fieldWithFilter,
                                    afFilterString,
                                    queryParams.queryTimezone,
                                    errorCollector,
                                    exprForFilter,
                                ).sql
                                filterSqls.add(sql)
                            }
                        }
                        queryParams.filters[fieldName]?.let {
                            val sql = explore.sqlGenerationHelper.generateFilter(
                                fieldWithFilter,
                                it,
                                queryParams.queryTimezone,
                                errorCollector,
                                exprForFilter,
                            ).sql
                            filterSqls.add(sql)
                        }
                        filterSqls.removeAll { it.isBlank() }
                        return if (filterSqls.isNotEmpty()) {
                            filterSqls.joinToString("\n    AND ")
                        } else {
                            "1=1 -- no filter on '$fieldName'\n"
                        }
                    }
                }
            }

        // Handles the incrementcondition tag. It filters the body expression with the value and
        // field name taken from the _increment_filter and _increment_field_name variables. If
        // either is missing it renders "1 = 1". A field name the explore does not know renders "1
        // = 0". _override_query_tz, when set, replaces the query timezone.
        val incrementTag =
            object : Tag("incrementcondition") {
                override fun render(context: TemplateContext, vararg nodes: LNode): String {
                    val exprForFilter =
                        (nodes[0].render(context) as? String) ?: throw AssertionError("Blocks should have at least one node")
                    val formVal = context.variables["_increment_filter"] as? String
                    val fieldName = context.variables["_increment_field_name"] as? String
                    val overrideQueryTz = context.variables["_override_query_tz"] as? String
                    return if (formVal != null && fieldName != null) {
                        val field = explore.getField(fieldName) ?: return "1 = 0"
                        explore.sqlGenerationHelper.generateFilter(
                            field,
                            formVal,
                            overrideQueryTz ?: queryParams.queryTimezone,
                            errorCollector,
                            exprForFilter,
                        ).sql
                    } else {
                        "1 = 1"
                    }
                }
            }
        // date_start outputs the lower boundary of the filter.
        val dateStartTag =
            object : DateBoundaryBaseTag(viewNameContext, fileAndLineNum, "date_start") {
                override fun sqlFromBoundaries(boundaries: Pair<String?, String?>) = boundaries.first
            }
        // date_end outputs the upper boundary of the filter.
        val dateEndTag =
            object : DateBoundaryBaseTag(viewNameContext, fileAndLineNum, "date_end") {
                override fun sqlFromBoundaries(boundaries: Pair<String?, String?>) = boundaries.second
            }
        val additionalTags: List<Tag> =
            listOf(
                conditionTag,
                ParameterTag(viewNameContext, fileAndLineNum),
                dateStartTag,
                dateEndTag,
                CaptureTag(fileAndLineNum),
                incrementTag,
            )
        // Filters shared by every render type. The URL filters stringify any non-null value and
        // pass null through.
        val additionalFilters =
            listOf(
                object : Filter("sql_boolean") {
                    override fun apply(
                        value: Any?,
                        context: TemplateContext?,
                        vararg params: Any?
                    ): Any? {
                        // A Boolean maps to the dialect's true or false literal and null maps to
                        // false. Any other value, such as the string "no", maps to true.
                        val asBool = value as? Boolean
                        return if (asBool != null) {
                            if (asBool) explore.model.htDialect.sqlTrue() else explore.model.htDialect.sqlFalse()
                        } else if (value == null) {
                            explore.model.htDialect.sqlFalse()
                        } else {
                            explore.model.htDialect.sqlTrue()
                        }
                    }
                },
                object : Filter("sql_quote") {
                    override fun apply(
                        value: Any?,
                        context: TemplateContext?,
                        vararg params: Any?
                    ): Any? {
                        // Unwraps MustSqlQuoteToRenderString by reading its string directly, so
                        // its toString warning is not raised. Values that are neither that wrapper
                        // nor a String give null.
                        var string = (value as? MustSqlQuoteToRenderString)?.string
                            ?: (value as? String)
                        return string?.let { explore.model.htDialect.quoteLiteral(it) }
                    }
                },
                object : Filter("encode_uri") {
                    override fun apply(
                        value: Any?,
                        context: TemplateContext?,
                        vararg params: Any?
                    ): Any? {
                        // Guava's fragment escaper keeps characters such as / and ? that are legal
                        // in a URI fragment.
                        return value?.let { UrlEscapers.urlFragmentEscaper().escape(it.toString()) }
                    }
                },
                object : Filter("url_escape") {
                    override fun apply(
                        value: Any?,
                        context: TemplateContext?,
                        vararg params: Any?
                    ): Any? {
                        // The path-segment escaper also encodes /, so the value stays a single
                        // path segment.
                        return value?.let { UrlEscapers.urlPathSegmentEscaper().escape(it.toString()) }
                    }
                },
                object : Filter("url_param_escape") {
                    override fun apply(
                        value: Any?,
                        context: TemplateContext?,
                        vararg params: Any?
                    ): Any? {
                        // The form-parameter escaper encodes a space as + and also encodes & and
                        // =, for use inside query-string values.
                        return value?.let { UrlEscapers.urlFormParameterEscaper().escape(it.toString()) }
                    }
                },
            )
        // Parse errors surface here and not at render time.
        try {
            return LiquidTemplate(
                liquidString,
                additionalFilters,
                additionalTags,
                false,
                customEscapeVisitorIfHtml(liquidRenderType),
            )
        } catch (e: IllegalArgumentException) {
            // Only unknown-filter errors are handled here. They are recorded as fatal syntax
            // errors for SQL, as plain errors otherwise, and then rethrown as
            // LiquidParseException, which multiContextualLiquidRender catches. Other
            // IllegalArgumentExceptions propagate unchanged.
            val error = e.message
            if (error?.contains("no filter available named") == true) {
                if (liquidRenderType == LiquidHandler.LiquidRenderType.SQL) {
                    errorCollector.fatalSyntaxError(error, fileAndLineNum)
                } else {
                    errorCollector.error(error, fileAndLineNum)
                }
                throw LiquidParseException(error, e)
            }
            throw e
        }
    }

    /**
     * Parse visitor for HTML renders. It appends the internal escape_once_if_string filter to the
     * end of every output tag that uses none of the exempt filters and does not print a
     * linked_value.
     */
    class CustomHtmlEscapeVisitor(
        tags: Map<String, Tag>,
        filters: Map<String, Filter>,
        parseSettings: ParseSettings,
    ) : NodeVisitor(tags, filters, parseSettings) {
        /**
         * Non-null only while visitOutput runs, so visitFilter records only filters used inside
         * the current output tag.
         */
        var filterTracker: MutableSet<String>? = null

        companion object {
            /**
             * An output tag using any of these filters anywhere in its filter chain is treated as
             * already escaped.
             */
            val escapeExemptFilters = setOf(
                "escape",
                "h",
                "escape_once",
                "url_encode",
                "url_escape",
                "url_param_escape",
                "encode_uri",
            )
            /**
             * Matches quotes, < and >, and any & that does not start an entity. So "a & b" becomes
             * "a &amp; b", while "&amp;" and "&#39;" are left as is and never double-escaped.
             */
            val LIQUID_ESCAPE_ONCE_REGEX = "[\"><']|&(?!([a-zA-Z]+|(#\\d+));)".toRegex()
            /**
             * Each regex match is a single character, because the entity check is a zero-width
             * lookahead, so the match text can be used directly as the key.
             */
            val LIQUID_SUBSTITUTIONS =
                mapOf(
                    "&" to "&amp;",
                    ">" to "&gt;",
                    "<" to "&lt;",
                    "\"" to "&quot;",
                    "'" to "&#39;",
                )

            /**
             * Escapes only String values and passes others, such as numbers or field maps, through
             * unchanged. Example: Tom & "Jerry" becomes Tom &amp; &quot;Jerry&quot;, while an
             * existing &amp; is left as it is.
             */
            val escapeOnceInternalFilter = object : Filter("escape_once_if_string") {
                override fun apply(
                    value: Any?,
                    context: TemplateContext?,
                    vararg params: Any?
                ): Any? {
                    return if (value is String) {
                        value.replace(LIQUID_ESCAPE_ONCE_REGEX) { LIQUID_SUBSTITUTIONS[it.value] ?: it.value }
                    } else {
                        value
                    }
                }
            }
        }

        /**
         * children[1] is the expression inside the output braces. Its filter names are gathered
         * while the parent builds the node, and then the exemption is decided once for the whole
         * tag. Example: {{ x | upcase }} gains a trailing escape, while {{ x | url_escape }} and
         * {{ view._linked_value }} do not.
         */
        override fun visitOutput(ctx: LiquidParser.OutputContext): OutputNode {
            val filtersUsed = mutableSetOf<String>() // reset per output
            filterTracker = filtersUsed
            val outputNode = super.visitOutput(ctx)
            // looker doesn't handle multiple filters smartly.
            // e.g. {{ something | escape | br }} is considered already escaped
            //      but
            //      {{ something | br | escape }} will escape the `<br>` into `&lt;br&gt;`
            val anyExempt = filtersUsed.any { it in escapeExemptFilters }
            val escapeExempt =
                anyExempt ||
                        ctx.children[1].text.endsWith("._linked_value") ||
                        ctx.children[1].text == "linked_value"
            if (!escapeExempt) {
                outputNode.addFilter(FilterNode(ctx, escapeOnceInternalFilter))
            }
            filterTracker = null
            return outputNode
        }

        /**
         * Records the filter's identifier after the parent has built the node.
         */
        override fun visitFilter(ctx: LiquidParser.FilterContext): FilterNode {
            val visited = super.visitFilter(ctx)
            filterTracker?.add(ctx.Id().text)
            return visited
        }
    }

    /**
     * The class is passed, not an instance, and null leaves the parser's default visitor in place
     * for non-HTML renders.
     */
    private fun customEscapeVisitorIfHtml(liquidRenderType: LiquidHandler.LiquidRenderType) =
        if (liquidRenderType == LiquidHandler.LiquidRenderType.HTML) CustomHtmlEscapeVisitor::class.java else null

    /**
     * Wraps a string-typed filter value in derived-table renders. Printing it directly records a
     * FILTERS_WITHOUT_SQL_QUOTE issue but still outputs the raw text; sql_quote unwraps it without
     * the issue.
     */
    private inner class MustSqlQuoteToRenderString(
        val string: String,
        private val fileAndLineNum: LookmlErrorCollector.FileAndLineNumber?,
    ) {
        override fun toString(): String {
            errorCollector.addIssueFromTemplate(
                LookmlErrorTemplate.FILTERS_WITHOUT_SQL_QUOTE,
                fileAndLineNum,
            )
            return string
        }

        /**
         * Compares the wrapped string with the other object itself, so comparing against a plain
         * String with the same content gives true.
         */
        override fun equals(other: Any?) = string == other

        override fun hashCode() = string.hashCode()
    }

    /**
     * Convenience form for strings that are not tied to a field.
     */
    fun multiContextualLiquidRender(
        string: String,
        viewNameContext: String,
        renderType: LiquidHandler.LiquidRenderType,
        fileAndLineNum: LookmlErrorCollector.FileAndLineNumber,
    ): MultiContextLiquidRenderResult =
        multiContextualLiquidRender(string, viewNameContext, renderType, fileAndLineNum, null)

    /**
     * Strings without Liquid markers are returned as they are. A string that fails to parse is
     * returned unrendered in every context, since the error is already recorded. Each totals
     * variant uses a new context so that its flags and lookups do not leak between renders.
     */
    fun multiContextualLiquidRender(
        string: String,
        viewNameContext: String,
        renderType: LiquidHandler.LiquidRenderType,
        fileAndLineNum: LookmlErrorCollector.FileAndLineNumber,
        forField: LookmlField?,
        variableNotFoundErrorsAreFatal: Boolean = true,
    ): MultiContextLiquidRenderResult {
        if (!Aragonite.LIQUID_REGEX.containsMatchIn(string)) {
            return MultiContextLiquidRenderResult.SimpleResult(string)
        }
        val template: LiquidTemplate? = try {
            createLiquidTemplate(string, viewNameContext, forField, fileAndLineNum, renderType)
        } catch (e: LiquidParseException) {
            null
        }

        val context =
            createLiquidContextInternal(
                viewNameContext,
                renderType,
                fileAndLineNum,
                forFieldName = forField?.name,
                variableNotFoundErrorsAreFatal = variableNotFoundErrorsAreFatal,
            )
        val mainResult = if (template == null) string else renderLiquid(string, template, context)
        // When the main render touched nothing that varies by totals context, one result serves
        // every context and the extra renders are skipped.
        if (!context.sawContextDependentLiquid) {
            return MultiContextLiquidRenderResult.SimpleResult(mainResult)
        }
        // Example: total true and rowTotal null give ContextualResult(main, totals, null, null),
        // and forContext(ROW_TOTAL) then falls back to main.
        val totalsRendered = if (queryParams.total) {
            val context =
                createLiquidContextInternal(
                    viewNameContext,
                    renderType,
                    fileAndLineNum,
                    QueryParams.TotalsContext.TOTAL,
                    forFieldName = forField?.name,
                    variableNotFoundErrorsAreFatal = variableNotFoundErrorsAreFatal,
                )
            if (template == null) string else renderLiquid(string, template, context)
        } else null

        val rowTotalsRendered = if (queryParams.rowTotal != null) {
            val context =
                createLiquidContextInternal(
                    viewNameContext,
                    renderType,
                    fileAndLineNum,
                    QueryParams.TotalsContext.ROW_TOTAL,
                    forFieldName = forField?.name,
                    variableNotFoundErrorsAreFatal = variableNotFoundErrorsAreFatal,
                )
            if (template == null) string else renderLiquid(string, template, context)
        } else null

        // Grand totals exist only when the query has both column totals and row totals.
        val grandTotalsRendered = if (queryParams.rowTotal != null && queryParams.total) {
            val context =
                createLiquidContextInternal(
                    viewNameContext,
                    renderType,
                    fileAndLineNum,
                    QueryParams.TotalsContext.GRAND_TOTAL,
                    forFieldName = forField?.name,
                    variableNotFoundErrorsAreFatal = variableNotFoundErrorsAreFatal,
                )
            if (template == null) string else renderLiquid(string, template, context)
        } else null

        return MultiContextLiquidRenderResult.ContextualResult(mainResult, totalsRendered, rowTotalsRendered, grandTotalsRendered)
    }

    /**
     * A LiquidRenderError renders as its message. Any other RuntimeException is recorded as fatal
     * only for SQL renders, and in every case the original string is output unrendered.
     */
    override fun renderLiquid(
        liquidString: String,
        liquidTemplate: LiquidTemplate,
        liquidContext: LiquidContext,
    ): String {
        // Checked again because callers may pass a template built for a string with no Liquid in
        // it.
        if (!Aragonite.LIQUID_REGEX.containsMatchIn(liquidString)) {
            return liquidString
        }
        return try {
            liquidTemplate.render(liquidContext as TemplateContext)
        } catch (e: LiquidRenderError) {
            // e.g. from {% if `missing_field` == 'value' %} or {{ `missing_field` }};
            // the error message is rendered out in place of the liquid
            e.lookmlErrorMsg
        } catch (e: RuntimeException) {
            if ((liquidContext as? QueryLiquidContext)?.renderType == LiquidHandler.LiquidRenderType.SQL) {
                val message = e.message ?: "Error rendering liquid."
                errorCollector.fatalError(message, liquidContext.fileAndLineNum)
            }
            liquidString
        }
    }

    /**
     * Public entry point. Missing variables here are always fatal, because the default
     * variableNotFoundErrorsAreFatal is used.
     */
    override fun createLiquidContext(
        viewNameContext: String,
        renderType: LiquidHandler.LiquidRenderType,
        fileAndLineNum: LookmlErrorCollector.FileAndLineNumber?,
        totalsContext: QueryParams.TotalsContext,
        runtimeMap: Map<String, Any?>,
        forFieldName: String?,
    ): LiquidContext {
        return createLiquidContextInternal(
            viewNameContext,
            renderType,
            fileAndLineNum,
            totalsContext,
            runtimeMap,
            forFieldName,
        )
    }

    /**
     * Builds the variable map for one render. Built-in keys come first, and runtime entries are
     * added after them, so a runtime entry overrides a built-in entry with the same key.
     */
    private fun createLiquidContextInternal(
        viewNameContext: String,
        renderType: LiquidHandler.LiquidRenderType,
        fileAndLineNumPassed: LookmlErrorCollector.FileAndLineNumber?,
        totalsContext: QueryParams.TotalsContext = QueryParams.TotalsContext.MAIN,
        runtimeMap: Map<String, Any?> = mapOf(),
        forFieldName: String? = null,
        variableNotFoundErrorsAreFatal: Boolean = true,
    ): LiquidContext {
        // When the context view is the view the base view is based on, and is not itself a join
        // name, _view._name shows the base view's own name.
        val viewNameForViewDrop =
            if (viewNameContext == explore.baseView.basedOnViewName && !explore.joinMap.containsKey(
                    viewNameContext
                )
            ) {
                explore.baseView.name
            } else {
                viewNameContext
            }
        val fileAndLineNum = resolveFileAndLineNum(fileAndLineNumPassed, viewNameContext)

        // Delegates to an empty map, so only get answers; containsKey, size and iteration report
        // nothing. Lookups are checked in order: unknown, hidden, then non-defaultable, and each
        // throws before the usage is recorded.
        val attrMap = object : Map<String, Any?> by emptyMap() {
            override operator fun get(key: String): Any? {
                val userAttrEntry = internalParams.userAttributeMap[key]
                if (userAttrEntry == null) {
                    val msg = errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.DNE_USER_ATTRIBUTE_2,
                        fileAndLineNum,
                        listOf(key)
                    )
                    throw LiquidRenderError(msg)
                }
                if (userAttrEntry.valueIsHidden) {
                    val msg = errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.USER_ATTRIBUTE_VALUE_IS_HIDDEN,
                        fileAndLineNum,
                        listOf(key)
                    )
                    throw LiquidRenderError(msg)
                }
                if (userAttrEntry.nonDefaultable) {
                    val extraMessage =
                        if (userAttrEntry.errorMessage != null) " ${userAttrEntry.errorMessage}" else ""
                    val msg = errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.USER_ATTRIBUTE_NOT_DEFAULTABLE,
                        fileAndLineNum,
                        listOf(key, extraMessage)
                    )
                    throw LiquidRenderError(msg)
                }
                addUserAttributeUsage(renderType, key, userAttrEntry.value)

                // NUMBER attributes become Float: "12" gives 12.0, and text that does not parse
                // gives null.
                return if (userAttrEntry.type == QueryInternalParameters.UserAttributeType.NUMBER && userAttrEntry.value != null) {
                    userAttrEntry.value.toFloatOrNull()
                } else {
                    userAttrEntry.value
                }
            }
        }
        val localizationMap = LocalizationMap(this)

        // Gives the query's filter string for a field qualified by viewNameContext. It is
        // disallowed in SQL renders. It returns null when the field has no filter and records a
        // non-fatal issue when the name is not a field.
        val filterMap = object : Map<String, Any?> by emptyMap() {
            override operator fun get(key: String): Any? {
                if (renderType == LiquidHandler.LiquidRenderType.SQL) {
                    val msg = errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.LIQUID_FILTERS_IN_SQL,
                        fileAndLineNum
                    )
                    throw LiquidRenderError(msg)
                }
                val fieldRef = LookmlExplore.qualifiedName(key, viewNameContext)
                val field = explore.getField(fieldRef, false)
                return if (field != null) {
                    val filterString = queryParams.filters[fieldRef]
                    // In derived-table renders a string field's filter is wrapped, so it must go
                    // through sql_quote to avoid a warning.
                    if (filterString != null && renderType == LiquidHandler.LiquidRenderType.DERIVED_TABLE &&
                        field.type.baseType == LookmlFieldBaseType.STRING
                    ) {
                        MustSqlQuoteToRenderString(filterString, fileAndLineNum)
                    } else {
                        filterString
                    }
                } else {
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.LIQUID_FILTER_EXPECTS_FIELD,
                        fileAndLineNum,
                        listOf(fieldRef)
                    )
                    null
                }
            }

            // Printing _filters itself, rather than one of its entries, records an issue and
            // renders as empty.
            override fun toString(): String {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.LIQUID_FILTERS_IS_A_COLLECTION,
                    fileAndLineNum,
                    fieldName = forFieldName,
                )
                return ""
            }
        }

        // The connection registration name is the temporary schema followed by
        // ".connection_reg_r3". Example: a temp schema named scratch gives
        // scratch.connection_reg_r3.
        val liquidMap = mapOf(
            "_dialect" to
                    mapOf(
                        "_name" to explore.model.htDialect.dialectName(),
                        "_from_nothing" to explore.model.htDialect.sqlFromNothing(),
                    ),
            "_connection" to
                    mapOf(
                        "_temp" to explore.model.settings.tmpSchema,
                        "_schema" to explore.model.settings.schemaName,
                        "_database" to explore.model.settings.databaseName,
                        "_pdt_connection_registration" to "${explore.model.settings.tmpSchema}.connection_reg_r3",
                    ),
            "_table" to viewNameContext,
            "_explore" to mapOf("_name" to explore.name),
            "_base_view" to mapOf("_name" to explore.viewName),
            "_model" to mapOf("_name" to explore.model.name),
            "_view" to mapOf("_name" to viewNameForViewDrop),
            "_query" to mapOf("_query_timezone" to queryParams.queryTimezone),
            "_user_attributes" to attrMap,
            "_localization" to localizationMap,
            "_filters" to filterMap,
        )

        // HTML and URL renders without runtime values get placeholders. Without them, names like
        // value or row would fall through to the view and field lookup and could fail as missing
        // variables.
        val runtimeMapWithDefault = if (
            (renderType == LiquidHandler.LiquidRenderType.HTML || renderType == LiquidHandler.LiquidRenderType.URL) &&
            runtimeMap.isEmpty()
        ) {
            defaultRuntimeMap
        } else {
            runtimeMap
        }
        return QueryLiquidContext(
            liquidMap + runtimeMapWithDefault,
            viewNameContext,
            forFieldName,
            renderType,
            totalsContext,
            fileAndLineNum,
            variableNotFoundErrorsAreFatal = variableNotFoundErrorsAreFatal,
        )
    }

    companion object {
        /**
         * Every placeholder is an empty string. Because "row" is a string and not a row getter,
         * field values print as empty under these defaults.
         */
        private val defaultRuntimeMap = mapOf(
            "link" to "",
            "linked_value" to "",
            "rendered_value" to "",
            "filterable_value" to "",
            "row" to "",
            "value" to "",
            "model" to "",
            "base_view" to "",
            "explore" to "",
            "view" to "",
            "pivot_column_key" to "",
            "row_num" to "",
            "is_total" to "",
            "is_user" to "",
        )

        /**
         * Uses Guava's HTML escaper, which escapes &, <, >, double quotes and single quotes.
         */
        fun escapeHtml(toEscape: String) = HtmlEscapers.htmlEscaper().escape(toEscape)
    }
}
