/*
 * Models one LookML field of a view (dimension, measure, filter or parameter) and turns its parsed
 * attributes into SQL, labels and UI behaviour. The nested Builder takes attribute values through
 * its setters and reports bad values to its own error collector instead of throwing. Its build()
 * expands dimension groups into one field per timeframe or interval, then makeField validates,
 * applies defaults and returns each field followed by the fields derived from it. Explores call
 * sql, filteredSql, generateExpression and originalSql on the built, immutable fields, while
 * labels go through LiquidLocalizableString for localization and Liquid.
 */
package com.valdavio.aragonite.model

import com.valdavio.aragonite.Aragonite
import com.valdavio.aragonite.interfaces.DrillableField
import com.valdavio.aragonite.interfaces.Explore
import com.valdavio.aragonite.interfaces.Field
import com.valdavio.aragonite.interfaces.FieldFromView
import com.valdavio.aragonite.interfaces.LexpHandler
import com.valdavio.aragonite.interfaces.LiquidHandler
import com.valdavio.aragonite.interfaces.LiquidRenderableString
import com.valdavio.aragonite.interfaces.LocalizableString
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.MapLayer
import com.valdavio.aragonite.interfaces.Model
import com.valdavio.aragonite.interfaces.QueryInternalParameters
import com.valdavio.aragonite.interfaces.QueryParams
import com.valdavio.aragonite.interfaces.ReferencingObject
import com.valdavio.aragonite.model.LookmlExplore.Companion.qualifiedName
import com.valdavio.aragonite.prepare.ExploreSqlGenerationHelper
import com.valdavio.dialects.HTDialect
import com.valdavio.lookml_common.Interval
import com.valdavio.lookml_common.LookmlFieldBaseType
import com.valdavio.lookml_common.LookmlFieldType
import com.valdavio.lookml_common.LookmlObjectTypes
import com.valdavio.lookml_common.LookmlUtils
import com.valdavio.lookml_common.TimeFrame
import java.util.Locale
import java.util.UUID
import kotlin.math.floor
import kotlin.math.log10


/**
 * Every constructor property is a resolved attribute written by Builder.makeField, and name is the
 * qualified form of localName. The *Raw label properties are wrapped into LiquidLocalizableString
 * by the body initializers below. Because this is a data class, copy() runs those initializers
 * again, so renameView gets freshly built label wrappers.
 */
data class LookmlField(
        override val name: String,
        override val localName: String,

        /** Kind of field */
        override val type: LookmlFieldType,

        /** Name of view this field belongs to */
        override val viewName: String,

        /** The SQL of this field as declared. */
        val declaredSql: String,
        private val labelShortRaw: LocalizableString,
        private val viewLabelRaw: LocalizableString?,
        private val viewLabelSpecifiedOnField: Boolean,
        private val groupLabelRaw: LocalizableString?,
        private val groupItemLabelRaw: LocalizableString?,
        private val descriptionRaw: LocalizableString?,
        override val labelFromParameter: String?,
        val defaultValue: String?,
        override val isMeasure: Boolean,
        override val isFilter: Boolean,
        override val isParameter: Boolean,
        val hidden: Boolean,
        override val aliases: List<String>?,
        private val orderByFieldOriginalName: String?,
        override val datatype: LookmlObjectTypes.DataType?,
        override val primaryKey: Boolean,
        override val convertTz: Boolean,
        val sqlCases: SqlCase?,
        val tierStyle: String?,
        val tiers: List<Number>?,
        override val definitionErrors: LookmlErrorCollector.UpstreamLookmlErrors,
        override val fileAndLineNum: LookmlErrorCollector.FileAndLineNumber,
        override val precision: Long,
        val dimGroupName: String?,
        override val filters: Map<String, String>?,
        override val filterExpression: String?,
        override val allowedValues: List<Field.AllowedValue>?,

        /** The expression specified in the "html:" property. */
        override val html: String?,
        override val sqlDistinctKey: String?,
        val lexpExpression: String?,
        private val requiredFieldsDeclared: List<String>?,
        val lookmlOrderIdx: Double?,
        val approximate: Boolean,
        val links: List<Link>,
        override val requiredAccessGrants: List<String>?,
        val totalingDirection: TotalingDirection?,
        override val tags: List<String>?,
        override val listField: String?,
        val mapLayer: MapLayer?,
        private val internallyCreatedFieldLocal: String?,
        val internallyCreatedFor: String?,
        val percentile: Double?,
        val skipDrillFilter: Boolean,
        private val valueFormatSpecified: String?,
        val strictValueFormat: Boolean,
        val suggestExplore: String?,
        val suggestDimension: String?,
        val sqlLatitude: String?,
        val sqlLongitude: String?,
        private val startLocationFieldDeclared: String?,
        private val endLocationFieldDeclared: String?,
        val units: LookmlObjectTypes.DistanceUnits?,
        override val caseSensitive: Boolean?,
        override val canFilter: Boolean,
        private val suggestable: Boolean,
        private val bypassSuggestRestrictions: Boolean,
        val suggestPersistFor: Int?,
        private val fullSuggestions: Boolean?,
        private val suggestionsInLookml: List<String>?,
        private val drillFieldsInLookml: List<String>?,
        val sqlExactlyAsDeclaredInLookml: String?
) : FieldFromView, DrillableField {

    // Starts true for parameters and false otherwise. It is a var declared in the body, so copy()
    // resets it to isParameter and equals ignores it.
    override var dynamic: Boolean = isParameter

    // Resolved against this view with LookmlExplore.qualifiedName, so a bare name written in
    // LookML is looked up in the field's own view. Null when neither LookML nor the builder
    // supplied an order-by field.
    override val orderByField: String? = orderByFieldOriginalName?.let { LookmlExplore.qualifiedName(it, viewName) }

    // An empty declared list becomes null, so callers only need a null check to know there are no
    // required fields.
    override val requiredFields: List<String>? = requiredFieldsDeclared?.ifEmpty { null }

    // Compares every constructor property, the same list the data class would compare, so the
    // generated hashCode still agrees with it. Properties declared in the body, such as dynamic,
    // take no part.
    override fun equals(other: Any?): Boolean = when {
        // The same instance skips the long comparison.
        this === other -> true
        // Other Field implementations never equal a LookmlField, even with identical names.
        other !is LookmlField -> false
        else -> {
            // A constructor property added later must be added to this chain too. Otherwise two
            // fields that differ only in that property would compare equal while their generated
            // hash codes differ.
            name == other.name &&
                localName == other.localName &&
                type == other.type &&
                viewName == other.viewName &&
                declaredSql == other.declaredSql &&
                labelShortRaw == other.labelShortRaw &&
                viewLabelRaw == other.viewLabelRaw &&
                viewLabelSpecifiedOnField == other.viewLabelSpecifiedOnField &&
                groupLabelRaw == other.groupLabelRaw &&
                groupItemLabelRaw == other.groupItemLabelRaw &&
                descriptionRaw == other.descriptionRaw &&
                labelFromParameter == other.labelFromParameter &&
                defaultValue == other.defaultValue &&
                isMeasure == other.isMeasure &&
                isFilter == other.isFilter &&
                isParameter == other.isParameter &&
                hidden == other.hidden &&
                aliases == other.aliases &&
                orderByFieldOriginalName == other.orderByFieldOriginalName &&
                datatype == other.datatype &&
                primaryKey == other.primaryKey &&
                convertTz == other.convertTz &&
                sqlCases == other.sqlCases &&
                tierStyle == other.tierStyle &&
                tiers == other.tiers &&
                definitionErrors == other.definitionErrors &&
                fileAndLineNum == other.fileAndLineNum &&
                precision == other.precision &&
                dimGroupName == other.dimGroupName &&
                filters == other.filters &&
                filterExpression == other.filterExpression &&
                allowedValues == other.allowedValues &&
                html == other.html &&
                sqlDistinctKey == other.sqlDistinctKey &&
                lexpExpression == other.lexpExpression &&
                requiredFieldsDeclared == other.requiredFieldsDeclared &&
                lookmlOrderIdx == other.lookmlOrderIdx &&
                approximate == other.approximate &&
                links == other.links &&
                requiredAccessGrants == other.requiredAccessGrants &&
                totalingDirection == other.totalingDirection &&
                tags == other.tags &&
                listField == other.listField &&
                mapLayer == other.mapLayer &&
                internallyCreatedFieldLocal == other.internallyCreatedFieldLocal &&
                internallyCreatedFor == other.internallyCreatedFor &&
                percentile == other.percentile &&
                skipDrillFilter == other.skipDrillFilter &&
                valueFormatSpecified == other.valueFormatSpecified &&
                strictValueFormat == other.strictValueFormat &&
                suggestExplore == other.suggestExplore &&
                suggestDimension == other.suggestDimension &&
                sqlLatitude == other.sqlLatitude &&
                sqlLongitude == other.sqlLongitude &&
                startLocationFieldDeclared == other.startLocationFieldDeclared &&
                endLocationFieldDeclared == other.endLocationFieldDeclared &&
                units == other.units &&
                caseSensitive == other.caseSensitive &&
                canFilter == other.canFilter &&
                suggestable == other.suggestable &&
                bypassSuggestRestrictions == other.bypassSuggestRestrictions &&
                suggestPersistFor == other.suggestPersistFor &&
                fullSuggestions == other.fullSuggestions &&
                suggestionsInLookml == other.suggestionsInLookml &&
                drillFieldsInLookml == other.drillFieldsInLookml &&
                sqlExactlyAsDeclaredInLookml == other.sqlExactlyAsDeclaredInLookml
        }
    }

    // Returns a copy placed under another view alias. Only name, viewName and the view label
    // change; SQL, type and every other constructor property carry over, and the body initializers
    // run again on the copy.
    fun renameView(newViewAlias: String, overrideViewLabel: LocalizableString?): LookmlField {
        // When name equals localName, the name is left as localName; otherwise it is rebuilt from
        // the alias, so localName "total" under alias "o2" becomes "o2.total".
        val newName = if (wasQualified) localName else "$newViewAlias.$localName"

        // A view label given on the field itself, or one on a field whose name equals its
        // localName, survives the rename. Otherwise the caller's override is used, and without one
        // the alias is titleized, just as viewLabel falls back to the view name.
        val newViewLabel = if (wasQualified || viewLabelSpecifiedOnField) {
            viewLabel
        } else {
            overrideViewLabel ?: titleizeWithLocalizability(newViewAlias)
        }

        // copy() keeps every other constructor property and re-creates dynamic as isParameter.
        return this.copy(
            name = newName,
            viewName = newViewAlias,
            viewLabelRaw = newViewLabel
        )
    }

    // Only fields built from a dimension group carry dimGroupName: view "orders" and group
    // "created" give "orders.created", and all other fields give null.
    override val qualifiedDimGroupName get() = if (dimGroupName != null) {
        "$viewName.$dimGroupName"
    } else {
        null
    }

    // Computed on each access from the validated declared name. It is null unless the field is a
    // distance with a valid start location.
    val startLocationField get() =
        startLocationFieldDeclared?.let { LookmlExplore.qualifiedName(it, viewName) }
    // Same as startLocationField, for the end point.
    val endLocationField get() =
        endLocationFieldDeclared?.let { LookmlExplore.qualifiedName(it, viewName) }

    // Suggestions written in LookML take priority. Otherwise the CASE branch labels are offered,
    // with the else label last; null when neither exists.
    val suggestions get() = suggestionsInLookml ?: sqlCases?.suggestions()

    // Gathers every string of this field that may hold a Liquid template evaluated at query time:
    // the html property and, for each link, its url, rendered label, icon url, form url, parameter
    // values and form defaults. Absent values are dropped, so an empty list means there is nothing
    // to render.
    fun runtimeLiquidTemplates(internalParams: QueryInternalParameters, errorCollector: LookmlErrorCollector): List<String> {
        val runtimeTemplateFields = mutableListOf(html)
        for (link in links) {
            runtimeTemplateFields += link.url
            // Link labels are localizable, so they are rendered first with the user's "locale"
            // attribute; a missing attribute passes a null locale.
            runtimeTemplateFields += link.label?.renderString(
                internalParams.userAttributeMap["locale"]?.value,
                errorCollector,
                fileAndLineNum
            )
            runtimeTemplateFields += link.iconUrl
            runtimeTemplateFields += link.formUrl
            // Only parameter values are collected; parameter keys are not treated as templates.
            for (kvp in link.params) {
                runtimeTemplateFields += kvp.value
            }

            for (formParam in link.form) {
                runtimeTemplateFields += formParam.default
            }
        }

        // The list accepts nulls while collecting, so optional properties can be appended without
        // checks.
        return runtimeTemplateFields.filterNotNull()
    }

    // For LOCATION fields makeField stores the bin-level field's local name in
    // internallyCreatedFieldLocal, and this returns it qualified. Other types may store a
    // generated sort field there instead, which is why the type test comes before returning it.
    override val binLevelField get() = if (
        type == LookmlFieldType.LOCATION
    ) {
        internallyCreatedField
    } else {
        null
    }

    // Gives the label that a label_from_parameter field shows for one query: the display label of
    // the chosen parameter value, or the raw value when no allowed value matches. Null when the
    // property is unset or the referenced field is missing or not a parameter.
    fun changedLabelFromQueryTimeOverride(
        explore: Explore,
        queryParams: QueryParams,
        locale: String?,
        errorCollector: LookmlErrorCollector
    ): String? {
        var result: String? = null
        if (labelFromParameter != null) {
            // The parameter is looked up in this field's own view through its qualified name.
            val paramField = explore.getField(
                LookmlExplore.qualifiedName(labelFromParameter, viewName)
            )
            // A referenced field that is not a parameter is ignored rather than reported.
            if (paramField != null && paramField.isParameter) {
                // Query filters are keyed by the parameter's full name. If the query did not set
                // the parameter this is null, and the result is usually null too.
                val rawParamValue = queryParams.filters[paramField.name]
                // With allowed values {value "rev", label "Revenue"}, a query choosing "rev"
                // yields "Revenue" rendered in the given locale. An allowed value without a label
                // gives null here and falls through to the raw value.
                val expandedParamValue = paramField.allowedValues?.firstOrNull { it.value == rawParamValue }?.label?.renderString(
                    locale,
                    errorCollector,
                    fileAndLineNum
                )
                // A value that matches no allowed value, such as "x", is shown as it is.
                result = expandedParamValue ?: rawParamValue
            }
        }
        return result
    }

    // Wrappers are built once at construction; an absent description stays null rather than
    // becoming an empty string.
    val description: LiquidLocalizableString? = descriptionRaw?.let { LiquidLocalizableString(it) }

    val groupItemLabel: LiquidLocalizableString? = groupItemLabelRaw?.let { LiquidLocalizableString(it) }

    // Group labels are wrapped the same way; makeField has already filled the defaults for
    // dimension-group members.
    val groupLabel: LiquidLocalizableString? = groupLabelRaw?.let { LiquidLocalizableString(it) }

    // Without an explicit view label it falls back to a titleized form of the view name.
    val viewLabel: LiquidLocalizableString = LiquidLocalizableString(viewLabelRaw ?: titleizeWithLocalizability(viewName))

    // Always present, because makeField falls back to a titleized local name when no label was
    // given.
    override val labelShort: LiquidLocalizableString = LiquidLocalizableString(labelShortRaw)

    override val formatUsingCommas: Boolean by lazy {
        // Commas are only used when no value format applies and the default formatting for this
        // field calls for them.
        valueFormat == null && defaultFormattingHasCommas(this)
    }

    // Qualifies the stored local name with this view: view "orders" and "store_bin_level" give
    // "orders.store_bin_level". Depending on the type, it names either a bin-level field or a
    // generated sort field.
    val internallyCreatedField get() = internallyCreatedFieldLocal?.let { "$viewName.$it" }

    // The full label is the short label itself; the lazy delegate only defers the reference.
    override val label: LiquidRenderableString by lazy {
        labelShort
    }

    // Duration types always have a value format, defaulting to "0" when none was given. Other
    // types return the specified format or null, and formatUsingCommas depends on that null.
    override val valueFormat get() = if (type.isDuration()) {
        valueFormatSpecified ?: "0"
    } else { valueFormatSpecified }

    // Lists the values a field can take, for filter UI. Type-defined enumerations come first, with
    // week-based ones shifted by the model's week start offset. Without them, CASE branch labels
    // are used when branches exist, and otherwise the declared allowed values.
    fun enumerations(
        explore: Explore
    ): List<Field.AllowedValue>? {
        return type.builtInEnumerations(explore.model.weekStartOffset)
            // Case-when fields enumerate their branch labels, including the else label
            ?: if (sqlCases == null) {
                this.allowedValues
            } else {
                // Gives the branch labels in order, then the else label; mapNotNull drops a null
                // else label. Branches "hi" and "lo" with else "other" give three values whose
                // value and label are the same text. Duplicate labels are kept.
                sqlCases.run { whenClauses.map { it.label } + elseLabel }
                    .mapNotNull { l: String? ->
                        l?.let {
                            val localizer = explore.model.localizer
                            // Labels become strict only when the model has a localizer and that
                            // localizer is strict.
                            Field.AllowedValue(it, LiquidLocalizableString(UnLocalizedString(it, localizer != null && localizer.strict())))
                        }
                    }
            }
    }

    // Replaces every literal ${TABLE} in the SQL with this view's name. The name is quoted by the
    // explore's SQL helper for a LookmlExplore and by the model's dialect otherwise.
    fun subTableRefs(sql: String, explore: Explore) =
        sql.replace("\${TABLE}", if (explore is LookmlExplore) {
            explore.sqlGenerationHelper.quoteTableName(viewName)
        } else {
            explore.model.htDialect.quoteTableName(viewName)
        })

    // Drilling is offered only for measures and for fields that can be filtered on; all others
    // return null.
    override fun drillFields(explore: LookmlExplore): List<String>? {
        return if (isMeasure || canFilter) {
            when {
                // Explicit drill_fields win and are expanded in the context of this view.
                drillFieldsInLookml != null -> explore.expandFieldList(drillFieldsInLookml, viewName)
                // A time-frame field of a dimension group drills into the finer frames of the same
                // group, keeping only those the explore actually has. For group "created", a
                // smaller frame DATE becomes the candidate "created_date" in this view.
                type.heirarchicalTimeFrame != null && dimGroupName != null -> {
                    // Drill into the finer time frames of the same dimension group that exist in the explore
                    type.heirarchicalTimeFrame.smaller().mapNotNull {
                        val qName = LookmlExplore.qualifiedName("${dimGroupName}_${it.name.lowercase(Locale.ROOT)}", viewName)
                        if (explore.getField(qName) != null) qName else null
                    }
                }
                else -> null
            }
        } else {
            null
        }
    }

    // Builds the field's SQL expression without date truncation. CASE branches, when present,
    // replace all type logic. Aggregate types wrap filteredSql in the dialect's function, and
    // other types use filteredSql directly.
    override fun sql(explore: LookmlExplore, errorCollector: LookmlErrorCollector, lexpHandler: LexpHandler?): String {
        // Lazy, so COUNT and CASE fields never compute filteredSql, which would otherwise run the
        // lexp expression for SQL that is then discarded.
        val filteredSql = lazy { filteredSql(explore, errorCollector, lexpHandler) }
        val dialect = explore.htDialect

        // Case SQL still has its ${TABLE} references replaced.
        return sqlCases?.asSql(dialect)?.let {
            subTableRefs(it, explore)
        } ?: when (type) {
            // COUNT ignores declared SQL and any lexp expression here.
            LookmlFieldType.COUNT -> "COUNT(*)"
            LookmlFieldType.COUNT_DISTINCT -> dialect.sqlCountDistinct(filteredSql.value, approximate)
            // SUM is wrapped in the dialect's coalesce-to-zero, so an empty sum yields 0 instead
            // of NULL.
            LookmlFieldType.SUM -> dialect.sqlCoalesce0("SUM(${filteredSql.value})")
            // Dialects without list support get a marker string instead of SQL. A PERCENTILE
            // without a percentile value below is handled the same way.
            LookmlFieldType.LIST -> if (dialect.supportsListType()) dialect.sqlListAggregate(filteredSql.value) else "FAIL_LIST_TYPE"
            LookmlFieldType.MEDIAN -> dialect.sqlMedian(filteredSql.value)
            // Percentiles are declared out of 100 and passed to the dialect as a fraction: 90
            // becomes 0.9.
            LookmlFieldType.PERCENTILE -> if (percentile != null) dialect.sqlPercentile(filteredSql.value, percentile / 100) else "FAIL_NULL_PERCENTILE"
            else -> filteredSql.value
        }
    }

    // Date-based types pass their SQL through the explore's date truncation; all others return
    // sql() unchanged.
    override fun generateExpression(explore: LookmlExplore, errorCollector: LookmlErrorCollector, lexpHandler: LexpHandler?): String {
        return if (type.isDateBased)
            explore.sqlGenerationHelper.truncateDateSql(
                sql(explore, errorCollector, lexpHandler),
                this,
                false
            )
        else
            sql(explore, errorCollector, lexpHandler)
    }

    // Starts from the lexp expression when one applies, else from the declared SQL with ${TABLE}
    // replaced. Built-in numeric aggregates that declare filters wrap it, so only matching rows
    // reach the aggregate.
    override fun filteredSql(explore: LookmlExplore, errorCollector: LookmlErrorCollector, lexpHandler: LexpHandler?): String {
        val lexpSql = lexpSql(explore, errorCollector, lexpHandler) ?: subTableRefs(declaredSql, explore)
        return if (type.isBuiltInNumericAggregate && filters != null) {
            // Filtered measures only aggregate the rows matching every filter
            val filteredSqls = filters.entries.map { (fieldName, filterVal) ->
                val field = explore.getField(LookmlExplore.qualifiedName(fieldName, viewName))
                // Each filter key is resolved in this view. A measure used as a filter is reported
                // and contributes the literal predicate text FAIL, as does a field that cannot be
                // found.
                if (field is LookmlField && field.isMeasure) {
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.CANNOT_FILTER_MEASURE_BY_MEASURE,
                        fileAndLineNum
                    )
                    "FAIL"
                } else {
                    // The filter value becomes a predicate using the model's query timezone, so
                    // date filters are read in that zone.
                    field?.let {
                        explore.sqlGenerationHelper.generateFilter(
                            it,
                            filterVal,
                            explore.model.queryTimezone,
                            errorCollector
                        ).sql
                    } ?: "FAIL"
                }
            }
            // All predicates are ANDed, and rows that do not match produce NULL, which SQL
            // aggregates skip. With filters {status: "complete"}, a SUM over amount finally
            // becomes SUM(CASE WHEN <status predicate> THEN <amount sql> ELSE NULL END) inside the
            // coalesce.
            val predicate = ExploreSqlGenerationHelper.andExpressions(filteredSqls)
            "CASE WHEN $predicate THEN $lexpSql ELSE NULL END"
        } else {
            lexpSql
        }
    }

    // Returns the SQL of the expression property, or null when the field has no expression or no
    // handler was supplied; callers then fall back to the declared SQL.
    fun lexpSql(
        explore: LookmlExplore,
        errorCollector: LookmlErrorCollector,
        lexpHandler: LexpHandler?
    ): String? {
        return if (lexpExpression != null && lexpHandler != null) {
            // A new processor is made for each call and bound to the caller's error collector.
            val qp = LexpExpressionProcessor(errorCollector, lexpHandler)
            qp.lexpSql(
                expression = lexpExpression,
                viewName = viewName,
                type = this.type,
                field = this,
                fileAndLineNum = fileAndLineNum,
                explore = explore,
                fieldMap = explore.fieldMap
            )
        } else {
            null
        }
    }

    // True when name and localName are the same string, which renameView treats as a name it must
    // not rebuild.
    private val wasQualified: Boolean
        get() = localName == name

    // Gives the expression that goes inside an aggregate rather than the aggregate itself: the
    // lexp SQL if there is one, otherwise the declared SQL with ${TABLE} replaced.
    override fun originalSql(
        explore: LookmlExplore,
        errorCollector: LookmlErrorCollector,
        lexpHandler: LexpHandler?,
        forSqlWhere: Boolean
    ): String {
        return lexpSql(
            explore,
            errorCollector,
            lexpHandler
        ) ?: when (type) {
            // COUNT has no column of its own: it gives "*" when unfiltered and "1" when filters
            // exist, because a CASE branch cannot return *.
            LookmlFieldType.COUNT -> if (filters == null) "*" else "1"
            else -> subTableRefs(declaredSql, explore)
        }
    }

    // This implementation reports no dependency on dynamic fields.
    override fun requiredByDynamicField(): List<String>? {
        return null
    }

    // Dimensions may never reference aggregates, and measures may do so only if their type allows
    // it. A null result means the reference is allowed.
    override fun aggregateReferenceError(): ReferencingObject.AggregteReferenceErrorType? {
        return if (!isMeasure) {
            ReferencingObject.AggregteReferenceErrorType.DIMENSIONS_CANNOT_REFERENCE
        } else if (!type.canReferenceAggregates()) {
            ReferencingObject.AggregteReferenceErrorType.AGGREGATE_TYPE_CANNOT_REFERENCE
        } else {
            null
        }
    }

    // A percent-of-total measure totaled by COLUMN needs the column total.
    fun forcesTotal(): Boolean {
        return type == LookmlFieldType.PERCENT_OF_TOTAL && totalingDirection == TotalingDirection.COLUMN
    }

    // Any direction other than COLUMN, including null, means row totaling.
    fun forcesRowTotal(): Boolean {
        return type == LookmlFieldType.PERCENT_OF_TOTAL && totalingDirection != TotalingDirection.COLUMN
    }

    // String fields built from CASE branches fill as an enumeration of their labels; every other
    // field uses its type's fill style.
    fun fillStyle(): LookmlFieldType.FillStyle? {
        return if (type.baseType == LookmlFieldBaseType.STRING && this.sqlCases != null) {
            LookmlFieldType.FillStyle.ENUMERATION
        } else {
            type.getFillStyle()
        }
    }

    // An explicit full_suggestions setting wins. Otherwise full suggestions apply when the explore
    // forces them (ignored when restrictions are bypassed) or when the field's SQL or order-by
    // field reaches into another view.
    fun fullSuggestions(explore: Explore): Boolean {
        return fullSuggestions ?: (
            (!bypassSuggestRestrictions && explore is LookmlExplore && explore.forcesFullSuggestions()) ||
                this.refsAnotherView
            )
    }

    // Parsing declaredSql is deferred to first use and then cached for this instance.
    private val refsAnotherView: Boolean by lazy { calculateRefsAnotherView() }

    // True when the order-by field, or any ${...} reference in the declared SQL, names a view
    // other than this one. Unqualified references have no view part and never count: in view
    // "orders", "${users.id}" returns true while "${amount}" does not.
    private fun calculateRefsAnotherView(): Boolean {
        if (this.orderByField != null) {
            val view = LookmlExplore.splitName(orderByField).first
            if (view != null && view != viewName) {
                return true
            }
        }
        var sawAnotherView = false
        // The callback runs for every reference, so the flag stays set once any reference points
        // elsewhere.
        LookmlUtils.parseLookerRefs(declaredSql, null) { ref, _ ->
            val view = LookmlExplore.splitName(ref).first
            if (view != null && view != this.viewName) {
                sawAnotherView = true
            }
        }
        return sawAnotherView
    }

    // Decides whether the UI may offer value suggestions, checking in order: the suggestable flag,
    // the explore's row restrictions, explicit suggestion values, the view's disabled suggestions,
    // and finally that the field is a non-measure whose type supports suggestions.
    fun isSuggestable(explore: Explore): Boolean {
        if (!this.suggestable) {
            return false
        }

        // Unless restrictions are bypassed or full suggestions apply, access filters or a
        // sql_always_where on the explore block suggestions.
        if (!bypassSuggestRestrictions && !fullSuggestions(explore)) {
            if (explore.accessFilters.isNotEmpty() ||
                explore.sqlAlwaysWhere != null
            ) {
                return false
            }
        }

        // A fixed list of values makes the field suggestable even when it is a measure.
        if (suggestions != null) {
            return true
        }

        if (explore is LookmlExplore) {
            // The view is looked up by this field's view name among the explore's aliased views. A
            // suggest_dimension overrides the view's disabled suggestions.
            val like = explore.aliasedViewMap[viewName]
            if (like?.suggestionsDisabled == true &&
                suggestDimension == null
            ) {
                return false
            }
        }

        // A measure that reaches this point gets no suggestions.
        return !isMeasure &&
            type.getSuggestionsPossible()
    }

    /** A field that only filters or parameterizes a query and is never selected. */
    fun isFilterOnly(): Boolean = isFilter || isParameter

    // Liquid is only rendered where the text may hold it; a localized string can differ per
    // locale, so it is always rendered.
    private fun liquidRenderingRequiredCheck(s: LocalizableString): Boolean =
        s.localized || Aragonite.LIQUID_REGEX.containsMatchIn(s.rawValue())

    // Direction along which running totals and percent-of-total measures are computed.
    enum class TotalingDirection {
        ROW,
        COLUMN
    }

    // Inner class, so rendering uses the owning field's viewName and file position. All
    // LocalizableString members are delegated to the wrapped string, and Liquid rendering is added
    // on top.
    inner class LiquidLocalizableString(localizableString: LocalizableString) : LiquidRenderableString,
        LocalizableString by localizableString {

        /**
         * Whether Liquid must run is decided once per wrapper, on first render.
         */
        private val liquidRenderingRequired by lazy {
            liquidRenderingRequiredCheck(this)
        }

        /**
         * Resolves the text for the locale first, then runs it through Liquid as HTML in this
         * field's view, but only if the text needs it. A null localized value is returned as null
         * without rendering.
         */
        override fun renderLiquidString(
            liquidRenderer: LiquidHandler, locale: String?, errorCollector: LookmlErrorCollector
        ): String? {
            val renderedString = renderString(locale, errorCollector, fileAndLineNum)
            return if (liquidRenderingRequired && renderedString != null) {
                // A fresh context and template are built on each call; nothing is cached between
                // renders.
                val ctxt = liquidRenderer.createLiquidContext(viewName, LiquidHandler.LiquidRenderType.HTML, fileAndLineNum)
                val template = liquidRenderer.createLiquidTemplate(renderedString, viewName, this@LookmlField, fileAndLineNum)
                template.render(ctxt)
            } else {
                renderedString
            }
        }
    }

    // A link or action attached to a field; makeField stores links and actions in one list, links
    // first. Its url, label, icon url, form url, parameter values and form defaults may hold
    // Liquid, since runtimeLiquidTemplates collects them.
    data class Link(
        val url: String? = null,
        val label: LocalizableString? = null,
        val iconUrl: String? = null,
        val formUrl: String? = null,
        val isAction: Boolean = false,
        val params: Map<String, String> = emptyMap(),
        val userAttributes: Map<String, String> = emptyMap(),
        val form: List<FormParam> = emptyList()
    ) {
        /**
         * When a name is given and no label, the label defaults to the titleized name, unlocalized
         * and not strict.
         */
        data class FormParam(
            val name: String?,
            val type: FormParamType = FormParamType.STRING,
            val description: LocalizableString? = null,
            val label: LocalizableString? = name?.let { UnLocalizedString(LookmlUtils.lookerTitleize(it), false) },
            val required: Boolean = false,
            val default: String? = null,
            val options: List<Option> = emptyList(),
        )

        /**
         * One entry of a form parameter's options list; its label may be absent.
         */
        data class Option(
            val name: String,
            val label: LocalizableString?,
        )

        /**
         * Input kinds a form parameter can have; STRING is the default.
         */
        enum class FormParamType {
            STRING, SELECT, TEXTAREA
        }
    }

    // CASE WHEN mapping used as a field's SQL. Each when clause pairs a SQL condition with the
    // label it outputs, and the optional else label covers all other rows.
    class SqlCase(
            val whenClauses: List<WhenClause>,
            val elseLabel: String?,
    ) {
        /**
         * Counts only the when clauses, not the else label; makeSortCases sizes its index padding
         * from this.
         */
        val numCases: Int = whenClauses.size

        /**
         * With one clause ("x > 1", "big") and else "small", this gives CASE, WHEN x > 1 THEN
         * <big>, ELSE <small> and END on separate lines, each label prepared by the dialect.
         * Without an else label an empty line takes its place, and SQL returns NULL for rows that
         * match no branch.
         */
        fun asSql(htDialect: HTDialect): String {
            val whenSql = whenClauses.map { it.run { "WHEN $sql THEN ${htDialect.prepareCaseThenPart(label)}" } }
            val elseSql =
                    if (elseLabel != null) "\nELSE ${htDialect.prepareCaseThenPart(elseLabel)}"
                    else "\n"
            return ("CASE\n${whenSql.joinToString("\n")}$elseSql\nEND")
        }

        /**
         * Labels in clause order with the else label last; duplicates are not removed.
         */
        fun suggestions(): List<String> {
            return whenClauses.map { it.label }.let {
                if (elseLabel != null) it + elseLabel else it
            }
        }

        /**
         * Destructuring gives sql first and then label, which Builder.build relies on.
         */
        data class WhenClause(val sql: String, val label: String)

        /**
         * Collects clauses in call order. The file position is only used to place issues reported
         * by build.
         */
        class Builder(private val fileAndLineNum: LookmlErrorCollector.FileAndLineNumber? = null) {
            val cases: MutableList<WhenClause> = mutableListOf()
            var elseLabel: String? = null

            /**
             * A later call replaces an earlier else label.
             */
            fun addElse(elseLabel: String?) { this.elseLabel = elseLabel }

            /**
             * The argument order is label then sql, the reverse of WhenClause.
             */
            fun addCase(label: String, sql: String) { cases += WhenClause(sql = sql, label = label) }

            /**
             * Returns an immutable SqlCase with ${TABLE} removed from every label, because labels
             * are output text rather than SQL. Issues are reported only when an error collector is
             * passed.
             */
            fun build(errorCollector: LookmlErrorCollector? = null): SqlCase {
                // Strips ${TABLE} from labels, reporting an issue when anything was removed
                val cleaner: (String?, String) -> String? = { label, paramName ->
                    val (l) = label?.replace("\${TABLE}", "") to label
                    if (errorCollector != null && label != l) {
                        // One issue per changed label, naming the property, "label" or "else"; a
                        // label "${TABLE} x" becomes " x".
                        errorCollector.addIssueFromTemplate(
                                LookmlErrorTemplate.TABLE_NOT_ALLOWED_NON_SQL_PROPERTY,
                                fileAndLineNum,
                                listOf(paramName),
                        )
                    }
                    l
                }
                // Clause labels are non-null, so their cleaned form is too; the else label may
                // stay null.
                return SqlCase(
                        cases.map { (sql, label) -> WhenClause(sql = sql, label = cleaner(label, "label")!!) },
                        cleaner(elseLabel, "else"),
                )
            }
        }
    }

    // Collects attribute values one at a time. Bad input is reported to errorCollector and
    // replaced with a fallback rather than thrown, so one malformed attribute does not stop the
    // rest of the field from being read. build() returns the field itself followed by the fields
    // derived from it (timeframes, intervals, order-by, bin-level and extent fields).
    class Builder(
        private val viewName: String,
        private val fileAndLineNumber: LookmlErrorCollector.FileAndLineNumber,
        private val htDialect: HTDialect,
        private val tierComputer: Model.TierComputer?,
        private val lookmlOrderIdx: Double,
    ) {
        /**
         * One collector per builder. Every field it builds, derived ones included, receives its
         * issues through toUpstreamErrors, and the maker lambdas and withErrorCollector report
         * into the same collector.
         */
        private val errorCollector = LookmlErrorCollectorImpl(fileAndLineNumber)

        /**
         * Derived fields get order indexes starting half a step after the declared field's index;
         * makeField raises this by 1e-06 for each derived field.
         */
        private var derivedFieldLookmlIndex: Double = lookmlOrderIdx + 0.5
        /**
         * Required: every build path throws AssertionError when it is unset, so callers check
         * hasName first.
         */
        private var localName: String? = null // Required
        /**
         * Unknown or unset types fall back to STRING.
         */
        private var type: LookmlFieldType = LookmlFieldType.STRING
        /**
         * use when we want to have full control over the sql in a dimension.
         * don't use in tandem with sqlStart and sqlEnd.
         */
        private var sql: String? = null
        /**
         * passing in start and end is just a shortcut for "sql_start" and "sql_end", used
         * commonly with durations.
         */
        private var sqlStart: String? = null
        private var sqlEnd: String? = null
        private var label: LocalizableString? = null
        private var viewLabel: LocalizableString? = null
        /**
         * Set by viewLabel(): true once the view label came from the field itself, after which a
         * view-level label cannot replace it.
         */
        private var viewLabelSpecifiedOnField: Boolean = false
        private var groupLabel: LocalizableString? = null
        private var groupItemLabel: LocalizableString? = null
        private var labelFromParameter: String? = null
        private var defaultValue: String? = null
        private var description: LocalizableString? = null
        /**
         * Readable outside the builder, so callers can branch on it before build.
         */
        var isMeasure: Boolean = false
            private set
        private var isFilter: Boolean = false
        private var isParameter: Boolean = false
        private var hidden: Boolean = false
        private var isGroup: Boolean = false // true when is a "dimension_group"
        /**
         * When true, makeField stores a precision of -1.
         */
        private var allowApproximateOptimization: Boolean = false
        private var aliases: List<String>? = null
        /**
         * Null means none were declared, and build then uses DEFAULT_TIMEFRAMES for time groups.
         */
        private var timeFrames: List<TimeFrame>? = null
        /**
         * Null means none were declared, and build then uses DEFAULT_INTERVALS for duration
         * groups.
         */
        private var intervals: List<Interval>? = null
        private var primaryKey: Boolean = false
        private var orderByField: String? = null
        /**
         * Starts as TIMESTAMP; datatype(null) keeps TIMESTAMP only for datetime types.
         */
        private var datatype: LookmlObjectTypes.DataType? = LookmlObjectTypes.DataType.TIMESTAMP
        private var convertTz: Boolean = true
        private var sqlCases: SqlCase? = null
        /**
         * When true, string and tier fields get no generated sort field.
         */
        private var alphaSort: Boolean = false
        private var suggestable: Boolean = true
        private var suggestions: List<String>? = null
        private var bypassSuggestRestrictions: Boolean = false
        private var suggestPersistFor: Int? = null
        private var fullSuggestions: Boolean? = null
        /**
         * Precision used when precision() is never given a value.
         */
        private var precision: Long = 6L
        /** Filters that can be set on measures. */
        private var filters: Map<String, String>? = null
        private var filterExpression: String? = null
        /**
         * Raw tier values of any type; makeField keeps only numbers and numeric strings.
         */
        private var tiers: List<Any>? = null
        /** Used for tiers. */
        private var styleName: String? = null
        /** List of all the possible values for a filterable value. */
        private var allowedValues: List<Field.AllowedValue>? = null
        /** Used to declare custom layout of value output. */
        private var html: String? = null
        /** Field for specifying the primary keys used in a symmetric aggregate expression. */
        private var sqlDistinctKey: String? = null
        /** Expression defining the field. */
        private var lexpExpression: String? = null
        /** List of fields requiring other fields to generate a given sql clause. */
        private var requiredFields: List<String>? = null
        /** Used to track whether the field was declared with the `approximate:` keyword. */
        private var approximate: Boolean = false
        /**
         * Links and actions are kept apart here and merged into one list on the field, links
         * first.
         */
        private var links: List<Link> = emptyList()
        private var actions: List<Link> = emptyList()
        private var direction: TotalingDirection? = null
        /** All of the grants that are required to access this field. */
        private var requiredAccessGrants: List<String>? = null
        /** If the field should skip drill fields. */
        private var skipDrillFilter: Boolean = false
        /**
         * Declared drill fields; drillFields with overwrite false only fills this while it is
         * still null.
         */
        private var drillFields: List<String>? = null
        /** The format used to by the UI when showing values from this field. */
        private var valueFormat: String? = null
        /**
         * If the field will always format its value with valueFormat, even if the value contains
         * RENDER_FORMAT_MARKER.
         */
        private var strictValueFormat = false
        /** All of the tags of this field. */
        private var tags: List<String>? = null
        /** The field to pick the options from. */
        private var listField: String? = null
        /** The map layer of the field. */
        private var mapLayer: MapLayer? = null
        /**
         * The percentile for the PERCENTILE and PERCENTILE_DISTINCT field types.  Must be >0 and <100.
         */
        private var percentile: Double? = null
        /** The "suggest_dimension" param for the field. */
        private var suggestDimension: String? = null
        /** The "suggest_explore" param for the field. */
        private var suggestExplore: String? = null
        /** The sql latitude of the field. */
        private var sqlLatitude: String? = null
        /** sql longitude of the field. */
        private var sqlLongitude: String? = null
        private var startLocationField: String? = null
        private var endLocationField: String? = null
        /**
         * Raw unit name, checked in validateDistanceParameters and defaulting to kilometers there.
         */
        private var units: String? = null
        /** Only for string dimensions--determines if it is case sensitive. */
        private var caseSensitive: Boolean? = null
        /** Determines if the field can be used in an explore WHERE filter. */
        private var canFilter: Boolean? = null

        /**
         * Lets callers avoid the AssertionError that build throws for a field without a name.
         */
        fun hasName(): Boolean = localName != null

        fun name(localName: String): Builder = this.also { this.localName = localName }
        fun sql(sql: String): Builder = this.also { this.sql = sql }
        fun sqlStart(sqlStart: String): Builder = this.also { this.sqlStart = sqlStart }
        fun sqlEnd(sqlEnd: String): Builder = this.also { this.sqlEnd = sqlEnd }
        /**
         * Type names are matched case-insensitively against LookmlFieldType. An unknown name is
         * reported and becomes STRING, so the rest of the field can still be built.
         */
        fun type(type: String): Builder = this.also {
            this.type = try {
                LookmlFieldType.valueOf(type.uppercase())
            } catch (e: IllegalArgumentException) {
                errorCollector.addIssueFromTemplate(LookmlErrorTemplate.UNKNOWN_FIELD_TYPE, templateArgs = listOf(type))
                LookmlFieldType.STRING
            }
            // Datetime types get a TIMESTAMP datatype if it was cleared before the type was set.
            if (this.type?.baseType == LookmlFieldBaseType.DATETIME && this.datatype == null) {
                this.datatype = LookmlObjectTypes.DataType.TIMESTAMP
            }
        }

        fun label(label: LocalizableString?): Builder = this.also { this.label = label }

        /**
         * A view label from the field always applies, while one from the view (onField false)
         * applies only while no field-level label is set. The field's own label therefore wins in
         * whichever order the two calls come.
         */
        fun viewLabel(viewLabel: LocalizableString?, onField: Boolean): Builder = this.also {
            if (onField || !this.viewLabelSpecifiedOnField) {
                this.viewLabel = viewLabel
                this.viewLabelSpecifiedOnField = onField
            }
        }

        fun groupLabel(groupLabel: LocalizableString?): Builder = this.also { this.groupLabel = groupLabel }
        fun groupItemLabel(groupItemLabel: LocalizableString?): Builder = this.also { this.groupItemLabel = groupItemLabel }
        fun labelFromParameter(labelFromParameter: String?): Builder = this.also {
            this.labelFromParameter = labelFromParameter
        }

        fun defaultValue(defaultValue: String?): Builder = this.also { this.defaultValue = defaultValue }
        fun description(description: LocalizableString?): Builder = this.also { this.description = description }
        /**
         * Unknown timeframe names are dropped. They are reported, as date_<name>, only when the
         * type is already TIME, so type() must come first for the issue to appear.
         */
        fun timeframes(timeframes: List<String>): Builder = this.also {
            timeFrames = timeframes.mapNotNull {
                try {
                    TimeFrame.valueOf(it.uppercase())
                } catch (e: IllegalArgumentException) {
                    if (this.type == LookmlFieldType.TIME) {
                        errorCollector.addIssueFromTemplate(LookmlErrorTemplate.UNKNOWN_FIELD_TYPE, templateArgs = listOf("date_$it"))
                    }
                    null
                }
            }
        }

        /**
         * Unknown intervals are dropped, as with timeframes, and reported only if the type is
         * already DURATION.
         */
        public fun intervals(intervals: List<String>): Builder = apply {
            this.intervals = intervals.mapNotNull { iv ->
                try {
                    iv.uppercase().let(Interval::valueOf)
                } catch (e: IllegalArgumentException) {
                    if (type == LookmlFieldType.DURATION) {
                        errorCollector.addIssueFromTemplate(
                            template = LookmlErrorTemplate.INVALID_INTERVAL_VALUE,
                            templateArgs = listOf(iv)
                        )
                    }
                    null
                }
            }
        }

        public fun isMeasure(isMeasure: Boolean): Builder = apply {
            this.isMeasure = isMeasure
        }

        public fun isFilter(isFilter: Boolean): Builder = apply {
            this.isFilter = isFilter
        }

        public fun isParameter(isParameter: Boolean): Builder = apply {
            this.isParameter = isParameter
        }

        public fun allowApproximateOptimization(allowApproximateOptimization: Boolean): Builder =
            apply {
                this.allowApproximateOptimization = allowApproximateOptimization
            }

        public fun hidden(hidden: Boolean): Builder = apply {
            this.hidden = hidden
        }

        public fun isGroup(isGroup: Boolean): Builder = apply {
            this.isGroup = isGroup
        }

        /**
         * Any element type is accepted and stored through toString.
         */
        public fun withAliases(aliases: List<*>): Builder = apply {
            this.aliases = aliases.map { it.toString() }
        }

        public fun orderByField(orderByField: String?): Builder = apply {
            this.orderByField = orderByField
        }

        public fun styleName(styleName: String?): Builder = apply {
            this.styleName = styleName
        }

        /**
         * Depends on the type already set: a null datatype on a datetime type becomes TIMESTAMP,
         * and any other value is stored as given.
         */
        public fun datatype(datatype: LookmlObjectTypes.DataType?): Builder = apply {
            this.datatype = if (
                type.baseType == LookmlFieldBaseType.DATETIME && datatype == null
            ) LookmlObjectTypes.DataType.TIMESTAMP else datatype
        }

        public fun primaryKey(primaryKey: Boolean): Builder = apply {
            this.primaryKey = primaryKey
        }

        public fun convertTz(convertTz: Boolean): Builder = apply {
            this.convertTz = convertTz
        }

        public fun alphaSort(alphaSort: Boolean): Builder = apply {
            this.alphaSort = alphaSort
        }

        public fun bypassSuggestRestrictions(bypassSuggestRestrictions: Boolean): Builder = apply {
            this.bypassSuggestRestrictions = bypassSuggestRestrictions
        }

        /**
         * Maker lambdas receive the builder's collector, so issues found while parsing the value
         * belong to this field. sqlCases, direction, mapLayer, namedValueFormat, allowedValues,
         * links and actions follow the same pattern.
         */
        public fun suggestPersistFor(maker: (LookmlErrorCollector) -> Int?): Builder = apply {
            this.suggestPersistFor = maker(errorCollector)
        }

        public fun fullSuggestions(fullSuggestions: Boolean?): Builder = apply {
            this.fullSuggestions = fullSuggestions
        }

        public fun suggestions(suggestions: List<*>?): Builder = apply {
            this.suggestions = suggestions?.map { it.toString() }
        }

        public fun suggestable(suggestable: Boolean): Builder = apply {
            this.suggestable = suggestable
        }

        public fun sqlDistinctKey(sqlDistinctKey: String?): Builder = apply {
            this.sqlDistinctKey = sqlDistinctKey
        }

        public fun sqlCases(
            maker: (LookmlErrorCollector) -> SqlCase?
        ): Builder = apply {
            this.sqlCases = maker(errorCollector)
        }

        public fun lexpExpression(lexpExpression: String?): Builder = apply {
            this.lexpExpression = lexpExpression
        }

        /**
         * A null precision keeps the current value instead of clearing it.
         */
        public fun precision(precision: Long?): Builder = apply {
            if (precision != null) {
                this.precision = precision
            }
        }

        public fun direction(
            maker: (LookmlErrorCollector) -> TotalingDirection?
        ): Builder = apply {
            this.direction = maker(errorCollector)
        }

        public fun mapLayer(
            maker: (LookmlErrorCollector) -> MapLayer?
        ): Builder = apply {
            this.mapLayer = maker(errorCollector)
        }

        /**
         * Sets the format and its strictness together; a null named format clears the format and
         * makes it non-strict.
         */
        public fun namedValueFormat(
            maker: (LookmlErrorCollector) -> NamedValueFormat?
        ): Builder = apply {
            val namedVf = maker(errorCollector)
            this.valueFormat = namedVf?.formatString
            this.strictValueFormat = namedVf?.strictValueFormat ?: false
        }

        /**
         * Keys are converted with toString; values must already be strings.
         */
        public fun filters(filters: Map<*, String>?): Builder = apply {
            this.filters = filters?.mapKeys { (k, _) -> k.toString() }
        }

        public fun filterExpression(filterExpression: String?): Builder = apply {
            this.filterExpression = filterExpression
        }

        public fun html(html: String?): Builder = apply {
            this.html = html
        }

        public fun approximate(approximate: Boolean): Builder = apply {
            this.approximate = approximate
        }

        public fun allowedValues(
            maker: (LookmlErrorCollector) -> List<Field.AllowedValue>?
        ): Builder = apply {
            this.allowedValues = maker(errorCollector)
        }

        public fun actions(actionBuilder: (LookmlErrorCollector) -> List<Link>): Builder = apply {
            this.actions = actionBuilder(errorCollector)
        }

        public fun links(linkBuilder: (LookmlErrorCollector) -> List<Link>): Builder = apply {
            this.links = linkBuilder(errorCollector)
        }

        public fun requiredFields(requiredFields: List<*>?): Builder = apply {
            this.requiredFields = requiredFields?.map { it.toString() }
        }

        /**
         * Every grant name is checked against the model and an unknown one is reported, but all
         * names are kept on the field.
         */
        public fun requiredAccessGrants(requiredAccessGrantList: List<*>?, model: Model): Builder =
            apply {
                val requiredAccessGrants = requiredAccessGrantList?.map { it.toString() }
                requiredAccessGrants?.forEach {
                    model.accessGrant(it)
                        ?: errorCollector.addIssueFromTemplate(
                            template = LookmlErrorTemplate.UNKNOWN_ACCESS_GRANT,
                            templateArgs = listOf(it, model.name),
                            fileAndLineNum = fileAndLineNumber
                        )
                }
                this.requiredAccessGrants = requiredAccessGrants
            }

        /**
         * With overwrite false, a list set earlier is kept, and a null argument changes nothing.
         */
        public fun drillFields(
            drillFields: List<*>?,
            overwrite: Boolean = true
        ): Builder =
            apply {
                if (overwrite || this.drillFields == null) {
                    this.drillFields = drillFields?.map { it.toString() }
                }
            }

        public fun skipDrillFilter(skipDrillFilter: Boolean): Builder = apply {
            this.skipDrillFilter = skipDrillFilter
        }

        /**
         * Setting tiers also sets the default tier style if none is set yet; a later styleName
         * call still replaces it.
         */
        public fun tiers(tiers: List<Any>?): Builder = apply {
            if (this.styleName == null) {
                this.styleName = DEFAULT_TIER_STYLE_NAME
            }
            this.tiers = tiers
        }

        public fun tags(tags: List<*>?): Builder = apply {
            this.tags = tags?.map { it.toString() }
        }

        /**
         * Also replaces the SQL with a reference to the list field, so "names" gives "${names}"; a
         * later sql() call would replace it again.
         */
        public fun listField(listField: String?): Builder = apply {
            this.listField = listField
            this.sql = "\${$listField}"
        }

        public fun percentile(percentile: Double?): Builder = apply {
            this.percentile = percentile
        }

        fun suggestDimension(suggestDimension: String?) =
            apply { this.suggestDimension = suggestDimension }

        fun suggestExplore(suggestExplore: String?) = apply { this.suggestExplore = suggestExplore }

        /**
         * Plain value format without strictness; namedValueFormat sets both.
         */
        fun valueFormat(valueFormat: String?) = apply { this.valueFormat = valueFormat }

        fun sqlLatitude(sqlLatitude: String?) = apply { this.sqlLatitude = sqlLatitude }

        fun sqlLongitude(sqlLongitude: String?) = apply { this.sqlLongitude = sqlLongitude }

        fun startLocationField(startLocationField: String?) =
            apply { this.startLocationField = startLocationField }

        fun endLocationField(endLocationField: String?) =
            apply { this.endLocationField = endLocationField }

        fun units(units: String?) = apply { this.units = units }
        fun caseSensitive(caseSensitive: Boolean?) = apply { this.caseSensitive = caseSensitive }
        fun canFilter(canFilter: Boolean?) = apply { this.canFilter = canFilter }

        /**
         * Builds one field per timeframe. Yesno wraps the sql in a check that the date is set;
         * the others use the given sql or `${TABLE}.<name>`, and are flagged when no sql was
         * given.
         */
        private fun makeTimeDimensionGroup(timeframes: List<TimeFrame>): List<LookmlField> {
            // A localized strict label is reported as unsupported, but building goes on with the
            // label as given.
            if (label?.strict() == true && label?.localized == true) {
                errorCollector.addIssueFromTemplate(LookmlErrorTemplate.TIME_DIMENSION_GROUP_DOES_NOT_SUPPORT_LOCALIZATION)
            }
            // Copied into a non-null local so each frame can build its name from it.
            val localName = localName
                ?: throw AssertionError("Must check name set before calling build()")
            // Each timeframe gives one field, plus any fields makeField derives from it, and
            // flatten joins the lists. RAW frames are always hidden.
            return timeframes.map { tf ->
                // This is a bit gross, but (for now), yesno is *still* the simplest
                // way to represent a non-null date, so use a special case to strip
                // the name for yesno.
                val tfLocalName =
                    if (tf == TimeFrame.YESNO) localName else "${localName}${"_"}${tf.name.lowercase()}"

                // This must be read before the next line shadows `sql` with its default. It is
                // passed as noProvidedSql so fields built from `${TABLE}.<name>` are marked.
                val noProvidedSql = sql == null
                // Handle the hardcoded exceptions.
                val sql = (sql ?: "\${TABLE}.$localName")
                    .let { s ->
                        if (tf == TimeFrame.YESNO)
                            // Without declared SQL each frame reads ${TABLE}.<group name>; yes/no
                            // frames wrap that in the dialect's check that the date is set.
                            htDialect.sqlDateIsNotUnset(s)
                        else
                            s
                    }
                // Aliases get the same suffix as the name, so alias "made" becomes "made_month";
                // YESNO keeps them unchanged.
                val tfAliases = if (tf == TimeFrame.YESNO) aliases else aliases?.map { alias ->
                    "${alias}${"_"}${tf.name.lowercase()}"
                }

                // Build labels
                val finalLabel = label
                val finalGroupLabel = groupLabel
                // The titleized frame name serves as the default group item label and as the
                // suffix of per-frame labels.
                val tfNameTitleized = titleizeWithLocalizability(tf.name.lowercase())
                val finalGroupItemLabel = groupItemLabel ?: tfNameTitleized

                val (
                    finalTfLabel: LocalizableString?,
                    finalLabelGroupName: LocalizableString?,
                    finalTfGroupItemLabel: LocalizableString?) = when {
                    // A localized label cannot be concatenated, so every frame gets it unchanged,
                    // and it also serves as the group label when none is set.
                    finalLabel != null && finalLabel.localized -> {
                        Triple(
                            /* finalTfLabel = */ finalLabel,
                            /* finalLabelGroupName = */ finalGroupLabel ?: finalLabel,
                            /* finalTfGroupItemLabel = */ finalGroupItemLabel
                        )
                    }

                    else -> {
                        // An unlocalized label gets the titleized frame name appended after a
                        // space and keeps its strictness; YESNO frames keep the plain label.
                        val tfLabel: LocalizableString? = if (tf != TimeFrame.YESNO && finalLabel != null) {
                            UnLocalizedString(
                                "${finalLabel.rawValue()} ${tfNameTitleized.rawValue()}",
                                finalLabel.strict()
                            )
                        } else {
                            finalLabel
                        }
                        // Without a group label, the group is labeled with the field label, or the
                        // titleized group name, followed by " Date".
                        Triple(
                            /* finalTfLabel = */ tfLabel,
                            /* finalLabelGroupName = */ finalGroupLabel ?: UnLocalizedString(
                                "${(label ?: titleizeWithLocalizability(localName)).rawValue()} Date",
                                finalLabel?.strict() ?: false
                            ),
                            /* finalTfGroupItemLabel = */ if (groupLabel != null && groupItemLabel == null) {
                                // When only a group label is declared, each frame's item label is
                                // its full per-frame label; otherwise it is the declared item
                                // label or the titleized frame name.
                                tfLabel
                            } else {
                                finalGroupItemLabel
                            }
                        )
                    }
                }

                // Create the field.
                return@map makeField(
                    localName = tfLocalName,
                    overrideType = LookmlFieldType.fromTimeframe(tf),
                    sql = sql,
                    aliases = tfAliases,
                    label = finalTfLabel,
                    hidden = hidden || tf == TimeFrame.RAW,
                    groupLabel = finalLabelGroupName,
                    groupItemLabel = finalTfGroupItemLabel,
                    noProvidedSql = noProvidedSql,
                    isMeasure = isMeasure
                )
            }.flatten()
                .distinctBy { it.name } // TODO figure out why this is needed
        }

        /**
         * Builds one field per interval, named `<interval>s_<name>`.
         */
        private fun makeDurationDimensionGroup(intervals: List<Interval>): List<LookmlField> {
            // A duration group must use sql_start and sql_end. Declared SQL is reported, and so is
            // declaring neither of the two.
            if (sql != null) {
                errorCollector.addIssueFromTemplate(LookmlErrorTemplate.DURATION_DIMENSION_CANNOT_USE_SQL, fileAndLineNumber)
            } else if (sqlStart == null && sqlEnd == null) {
                errorCollector.addIssueFromTemplate(LookmlErrorTemplate.DURATION_DIMENSION_USES_SQL_START_AND_END, fileAndLineNumber)
            }
            if (label?.strict() == true && label?.localized == true) {
                errorCollector.addIssueFromTemplate(LookmlErrorTemplate.DURATION_DIMENSION_GROUP_DOES_NOT_SUPPORT_LOCALIZATION)
            }
            val localName = localName
                ?: throw AssertionError("Must check name set before calling build()")
            // Group label for every interval field: the declared group label, else the field
            // label, else the titleized name.
            val dimGroupLabel = groupLabel ?: label ?: titleizeWithLocalizability(localName)
            return intervals.map { iv ->
                val ivLocalName = "${iv.name.lowercase()}s${"_"}${localName}"
                val ivAliases = aliases?.map { alias ->
                    "${iv.name.lowercase()}s${"_"}${alias}"
                }

                // The plural titleized interval name, used as an item label and as a label prefix.
                val builtLabel = titleizeWithLocalizability("${iv.name.lowercase()}s")
                // A localized label is reused as it is, and an unlocalized one becomes "<titleized
                // intervals> <label>", not strict. No label gives null, so makeField titleizes the
                // name.
                val tfLabel: LocalizableString? = if (label?.localized == true) {
                    label
                } else if (label != null) {
                    val ivLabel = "${builtLabel.rawValue()} ${label?.rawValue()}"
                    UnLocalizedString(ivLabel, false)
                } else {
                    null
                }

                // A declared item label wins. With only a group label, the per-interval label is
                // used, or the titleized interval plus the titleized group name; a localized label
                // uses the titleized interval name instead. Otherwise the titleized interval name
                // is used.
                val (finalTfGroupItemLabel: LocalizableString?, finalTfLabel: LocalizableString?) = when {
                    groupItemLabel != null -> {
                        Pair(
                            /* finalTfGroupItemLabel = */ groupItemLabel,
                            /* finalTfLabel = */ tfLabel
                        )
                    }
                    groupLabel != null -> {
                        if (label?.localized == true) {
                            Pair(
                                /* finalTfGroupItemLabel = */ builtLabel,
                                /* finalTfLabel = */ tfLabel
                            )
                        } else {
                            Pair(
                                /* finalTfGroupItemLabel = */ tfLabel
                                    ?: UnLocalizedString("${builtLabel.rawValue()} ${LookmlUtils.lookerTitleize(localName)}", false),
                                /* finalTfLabel = */ tfLabel
                            )
                        }
                    }
                    else -> {
                        Pair(
                            /* finalTfGroupItemLabel = */ builtLabel,
                            /* finalTfLabel = */ tfLabel
                        )
                    }
                }

                // With sql null, makeField builds the field's SQL by joining sqlStart and sqlEnd
                // with DURATION_PARTITION when both are set.
                return@map makeField(
                    localName = ivLocalName,
                    overrideType = LookmlFieldType.fromInterval(iv),
                    sql = null,
                    isMeasure = isMeasure,
                    hidden = hidden,
                    aliases = ivAliases,
                    label = finalTfLabel,
                    groupLabel = dimGroupLabel,
                    groupItemLabel = finalTfGroupItemLabel
                )
            }.flatten()
        }


        /**
         * The list field reference is checked while building, and issues go to this builder's
         * collector.
         */
        private fun validateListField(fieldName: String) {
            val listValidationHelper = ListValidationHelper(errorCollector, htDialect)
            listValidationHelper.validateListField(fieldName, listField, viewName, fileAndLineNumber)
        }

        /**
         * Only LOCATION fields get a bin-level companion: a hidden filter named <name>_bin_level,
         * marked as created for the location field. A missing latitude or longitude, a dialect
         * without location support and declared SQL are each reported, but the companion is still
         * built.
         */
        private fun makeBinLevelField(
            type: LookmlFieldType,
            sql: String?,
            localName: String,
            aliases: List<String>?,
        ): LookmlField? {
            var binLevelField: LookmlField? = null
            if (type == LookmlFieldType.LOCATION) {
                if (!(sqlLatitude != null && sqlLongitude != null)) {
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.LOCATION_REQUIRES_LAT_AND_LNG,
                        fileAndLineNumber
                    )
                }
                if (!htDialect.supportsLocationType()) {
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.DIALECT_DOES_NOT_SUPPORT_LOCATIONS,
                        fileAndLineNumber, listOf(htDialect.label)
                    )
                }

                if (sql != null) {
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.LOCATION_CANNOT_USE_SQL,
                        fileAndLineNumber
                    )
                }
                val binLevelAliases = aliases?.map { "${it}_bin_level" }

                // makeField returns the field first and then its derived fields, and only the
                // bin-level field itself is kept. Its LOCATION_BIN_LEVEL type keeps the nested
                // call from building another bin-level field.
                binLevelField = makeField(
                    localName = "${localName}_bin_level",
                    overrideType = LookmlFieldType.LOCATION_BIN_LEVEL,
                    sqlCases = sqlCases,
                    alphaSort = alphaSort,
                    sql = null,
                    aliases = binLevelAliases,
                    isFilter = true,
                    isMeasure = isMeasure,
                    hidden = true,
                    label = label,
                    groupLabel = groupLabel,
                    groupItemLabel = groupItemLabel,
                    internallyCreatedFor = qualifiedName(localName, viewName),
                ).first()
            }
            return binLevelField
        }

        /**
         * Returns the order-by field created for this field (or null), the local name to store as
         * internallyCreatedField, and the order-by name to store on the field. An explicitly
         * declared order-by field is used as it is, and nothing is created.
         */
        private fun calculateAndMakeOrderByField(
            type: LookmlFieldType,
            localName: String,
            sql: String?,
            sqlCases: SqlCase?,
            alphaSort: Boolean,
        ): Triple<LookmlField?, String?, String?> {
            val orderByFieldCreated: LookmlField?
            val internallyCreatedField: String?
            val finalOrderByField: String?
            if (orderByField == null) {
                // Timeframes declared for a time group, or the defaults, so a sibling frame that
                // already exists can be reused instead of creating a hidden one.
                val declaredTimeframes = if (this.type == LookmlFieldType.TIME) {
                    timeFrames ?: DEFAULT_TIMEFRAMES
                } else {
                    null
                }
                when (type) {
                    LookmlFieldType.DATE_MONTH_NAME -> {
                        // "created_month_name" sorts by "created_month_num". The group already has
                        // that field when MONTH_NUM is among its timeframes, and the defaults
                        // include it.
                        val obFieldName =
                            localName.replace(Regex("_month_name$"), "_month_num")
                        if (declaredTimeframes != null && declaredTimeframes.contains(TimeFrame.MONTH_NUM)) {
                            orderByFieldCreated = null
                            finalOrderByField = obFieldName
                        } else {
                            // Otherwise a hidden month-number field is built over the same SQL and
                            // recorded as created for this field.
                            orderByFieldCreated = makeField(
                                localName = obFieldName,
                                overrideType = LookmlFieldType.DATE_MONTH_NUM,
                                sqlCases = this.sqlCases,
                                alphaSort = this.alphaSort,
                                sql = sql,
                                aliases = this.aliases,
                                isFilter = isFilter,
                                isMeasure = this.isMeasure,
                                hidden = true,
                                label = label,
                                groupLabel = groupLabel,
                                groupItemLabel = groupItemLabel,
                                internallyCreatedFor = qualifiedName(localName, viewName),
                            ).first()
                            finalOrderByField = orderByFieldCreated?.localName
                        }
                    }
                    LookmlFieldType.DATE_DAY_OF_WEEK -> {
                        // "created_day_of_week" sorts by "created_day_of_week_index", the same
                        // name the DAY_OF_WEEK_INDEX frame produces, so an existing frame is
                        // reused.
                        val obFieldName = "${localName}_index"
                        if (declaredTimeframes != null && declaredTimeframes.contains(TimeFrame.DAY_OF_WEEK_INDEX)) {
                            orderByFieldCreated = null
                            finalOrderByField = obFieldName
                        } else {
                            orderByFieldCreated = makeField(
                                localName = obFieldName,
                                overrideType = LookmlFieldType.DATE_DAY_OF_WEEK_INDEX,
                                sqlCases = this.sqlCases,
                                alphaSort = this.alphaSort,
                                sql = sql,
                                aliases = this.aliases,
                                isFilter = isFilter,
                                isMeasure = this.isMeasure,
                                hidden = true,
                                label = label,
                                groupLabel = groupLabel,
                                groupItemLabel = groupItemLabel,
                                internallyCreatedFor = qualifiedName(localName, viewName),
                            ).first()
                            finalOrderByField = orderByFieldCreated?.localName
                        }
                    }
                    LookmlFieldType.STRING, LookmlFieldType.TIER -> {
                        // Strings and tiers with CASE branches sort in branch order through a
                        // hidden "<name>__sort_" field. This is skipped when alphaSort is set,
                        // there are no branches, or the tier style is "classic". The sort field
                        // has alphaSort true, so building it does not recurse.
                        orderByFieldCreated =
                            if (sqlCases == null || alphaSort || styleName == "classic") {
                                null
                            } else {
                                val sortSqlCases = makeSortCases(sqlCases)
                                makeField(
                                    localName = "${localName}__sort_",
                                    overrideType = LookmlFieldType.STRING,
                                    sqlCases = sortSqlCases,
                                    alphaSort = true,
                                    sql = sql,
                                    aliases = this.aliases,
                                    isFilter = isFilter,
                                    isMeasure = isMeasure,
                                    hidden = this.hidden,
                                    label = label,
                                    groupLabel = groupLabel,
                                    groupItemLabel = groupItemLabel,
                                    internallyCreatedFor = qualifiedName(localName, viewName),
                                ).first()
                            }
                        finalOrderByField = orderByFieldCreated?.localName
                    }
                    else -> {
                        orderByFieldCreated = null
                        finalOrderByField = null
                    }
                }
                // Only a field this method built counts as internally created; reused frames do
                // not.
                internallyCreatedField = orderByFieldCreated?.localName
            } else {
                finalOrderByField = orderByField
                internallyCreatedField = null
                orderByFieldCreated = null
            }
            return Triple(orderByFieldCreated, internallyCreatedField, finalOrderByField)
        }

        /**
         * Get access to the error collector from the outside.
         * @param fn A lambda which specifies the logic invoked.
         */
        fun withErrorCollector(fn: LookmlErrorCollector.() -> Unit) {
            // The lambda runs with this builder's collector as receiver, so outside code can add
            // issues that end up on the built fields.
            fn(errorCollector)
        }

        /**
         * Checks a distance field: declared SQL is reported, start and end location fields are
         * required and may not name this field itself, and units default to kilometers. Each
         * invalid part is reported and returned as null.
         */
        private fun validateDistanceParameters(
            localName: String,
        ): Triple<String?, String?, LookmlObjectTypes.DistanceUnits?> {
            if (sql != null) {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.DISTANCE_CANNOT_USE_SQL,
                    fileAndLineNumber
                )
            }
            val startLocationFieldValidated = if (startLocationField != null) {
                // Compared with the builder's unqualified local name, so a field "trip" that names
                // "trip" is circular; the issue names the qualified field.
                if (startLocationField == this.localName) {
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.START_LOCATION_CIRCULAR_REFERENCE,
                        fileAndLineNumber, listOf(localName)
                    )
                    null
                } else {
                    startLocationField
                }
            } else {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.DISTANCE_REQUIRES_START_LOCATION_FIELD,
                    fileAndLineNumber
                )
                null
            }
            val endLocationFieldValidated = if (endLocationField != null) {
                if (endLocationField == this.localName) {
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.END_LOCATION_CIRCULAR_REFERENCE,
                        fileAndLineNumber, listOf(localName)
                    )
                    null
                } else {
                    endLocationField
                }
            } else {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.DISTANCE_REQUIRES_END_LOCATION_FIELD,
                    fileAndLineNumber
                )
                null
            }
            val unitsOrDefault = units ?: "kilometers"
            val supportedUnits = LookmlObjectTypes.DistanceUnits.values()
            // Names are compared after uppercasing, so any casing of a supported unit matches; no
            // match reports the list of supported names and leaves units null.
            val distanceUnitsValidated = supportedUnits.firstOrNull { it.name == unitsOrDefault.uppercase(Locale.ROOT) }
            if (distanceUnitsValidated == null) {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.INVALID_DISTANCE_UNITS, fileAndLineNumber,
                    listOf(supportedUnits.joinToString(transform = LookmlObjectTypes.DistanceUnits::name))
                )
            }
            return Triple(startLocationFieldValidated, endLocationFieldValidated, distanceUnitsValidated)
        }

        /**
         * Rewrites CASE branches so each distinct label becomes a zero-padded index in order of
         * first appearance, so sorting the strings reproduces the branch order. Labels High, Low,
         * High, Mid with an else give "0", "1", "0", "2", and the else gets "3".
         */
        private fun makeSortCases(sqlCases: SqlCase): SqlCase {
            // Digits needed for the clause count: 12 clauses give floor(log10 12) + 1 = 2, so the
            // indexes run "00", "01" and so on, and "02" sorts before "10".
            val numDigits = floor(log10(1.0 * sqlCases.numCases)).toInt() + 1
            val caseBuilder = SqlCase.Builder()
            var index = 0
            fun nextZeroPaddedIndex(): String {
                fun intToStr(value: Int): String {
                    val valueString = value.toString()
                    return valueString.padStart(numDigits, '0')
                }

                val str = intToStr(index)
                index++
                return str
            }

            val sqlToSortIndex = mutableMapOf<String, String>()
            for (whenClause in sqlCases.whenClauses) {
                val label = whenClause.label
                // A repeated label reuses its index, so branches with the same label sort
                // together.
                val sortIndex = sqlToSortIndex.getOrPut(label) {
                    nextZeroPaddedIndex()
                }
                caseBuilder.addCase(sortIndex, whenClause.sql)
            }
            if (sqlCases.elseLabel != null) {
                // The else index follows the last distinct label and so sorts after every when
                // branch.
                caseBuilder.addElse(nextZeroPaddedIndex())
            }
            return caseBuilder.build()
        }

        /**
         * Build from the current state of the builder.
         *
         * @return List of [LookmlField] objects formed by the current state of the builder.
         */
        fun build(): List<LookmlField> = if (isGroup) {
            val tfs = timeFrames
            val ivs = intervals
            // Dimension groups expand by type: TIME into timeframe fields and DURATION into
            // interval fields, each with defaults when nothing was declared. Other fields go
            // straight to makeField, after tiers are turned into CASE branches.
            when {
                tfs != null && type == LookmlFieldType.TIME ->
                    makeTimeDimensionGroup(tfs)
                // Intervals declared on a time group are reported and ignored.
                type == LookmlFieldType.TIME -> {
                    if (ivs != null) {
                        errorCollector.addIssueFromTemplate(
                            LookmlErrorTemplate.TIME_DIMENSION_USES_TIMEFRAMES,
                            fileAndLineNumber
                        )
                    }
                    makeTimeDimensionGroup(DEFAULT_TIMEFRAMES)
                }
                ivs != null && type == LookmlFieldType.DURATION ->
                    makeDurationDimensionGroup(ivs)
                // Timeframes declared on a duration group are reported and ignored.
                type == LookmlFieldType.DURATION -> {
                    if (tfs != null) {
                        errorCollector.addIssueFromTemplate(
                            LookmlErrorTemplate.DURATION_DIMENSION_USES_INTERVALS,
                            fileAndLineNumber
                        )
                    }
                    makeDurationDimensionGroup(DEFAULT_INTERVALS)
                }
                else -> TODO("error bad dim group")
            }
        } else {
            // Tiered fields need a tier computer. It builds CASE branches from the tier style, the
            // field SQL (or ${TABLE}.<name>) and the tier list, and these replace any declared
            // cases.
            val sqlCases = if (tiers != null || type == LookmlFieldType.TIER) {
                val nonNullTierComputer = tierComputer ?: throw AssertionError("must provide tier computer")
                nonNullTierComputer.computeTier(
                    errorCollector,
                    styleName ?: DEFAULT_TIER_STYLE_NAME,
                    sql ?: "\${TABLE}.$localName",
                    fileAndLineNumber,
                    tiers
                )
            } else {
                sqlCases
            }
            // Positional call: local name, type, cases, alphaSort, sql, aliases, isFilter,
            // isMeasure, hidden, the three labels, no internallyCreatedFor, and SQL counted as
            // provided.
            makeField(
                localName,
                type,
                sqlCases,
                alphaSort,
                sql,
                aliases,
                isFilter,
                isMeasure,
                hidden,
                label,
                groupLabel,
                groupItemLabel,
                null,
                false
            )
        }


        /**
         * Principal field generating function. Returns the field itself followed by any fields
         * derived from it.
         */
        private fun makeField(
            localName: String?,
            overrideType: LookmlFieldType,
            sqlCases: SqlCase? = null,
            alphaSort: Boolean = false,
            sql: String?,
            aliases: List<String>?,
            isFilter: Boolean = false,
            isMeasure: Boolean,
            hidden: Boolean,
            label: LocalizableString? = null,
            groupLabel: LocalizableString? = null,
            groupItemLabel: LocalizableString? = null,
            internallyCreatedFor: String? = null,
            noProvidedSql: Boolean = false
        ): List<LookmlField> {
            // The name is required; the build paths expect callers to have checked hasName.
            val name = localName ?: throw AssertionError("Must check name set before calling build()")
            // if the name contains a period it must be an explicit scope, so any issue
            // here counts as a LookML error
            val explicitScope = name.contains('.')
            // A name with a period is explicitly scoped as view.field. A leading period, a
            // trailing period or more than one period is reported, while "users.name" passes.
            if (explicitScope) {
                if (name.startsWith('.')) {
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.FIELD_NAMES_CANNOT_START_WITH_PERIOD
                    )
                } else if (name.endsWith('.')) {
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.FIELD_NAMES_CANNOT_END_WITH_PERIOD
                    )
                } else {
                    val periodCount = name.count { it == '.' }
                    if (periodCount > 1) {
                        errorCollector.addIssueFromTemplate(
                            LookmlErrorTemplate.FIELD_NAMES_CANNOT_CONTAIN_MORE_THAN_ONE_PERIOD
                        )
                    }
                }
            }

            // Declared SQL wins. Filters have no SQL of their own and get an empty string, and
            // other fields read ${TABLE}.<name>.
            val sqlWithDefault: String = when {
                sql != null -> sql
                isFilter -> ""
                else -> "\${TABLE}.$name"
            }
            // Composite types pack several SQL parts into one string, separated by the companion's
            // partition markers: durations join start and end, locations latitude and longitude,
            // and distances four ${...} references. Start "a" and end "b" give ${a::latitude},
            // ${a::longitude}, ${b::latitude} and ${b::longitude} with DISTANCE_PARTITION between
            // them.
            val finalSqlWithExoticHandling = when {
                sqlStart != null && sqlEnd != null -> sqlStart + DURATION_PARTITION + sqlEnd
                overrideType == LookmlFieldType.LOCATION && sqlLatitude != null && sqlLongitude != null ->
                    sqlLatitude + LOCATION_PARTITION + sqlLongitude

                // Dimensions created from distance measures
                startLocationField != null && endLocationField != null -> {
                    listOf(
                        "$startLocationField::latitude",
                        "$startLocationField::longitude",
                        "$endLocationField::latitude",
                        "$endLocationField::longitude"
                    ).joinToString(DISTANCE_PARTITION) { "\${$it}" }
                }

                else -> sqlWithDefault
            }

            // Checks the builder's declared type, not the override, so it applies to count fields
            // declared directly.
            if (sql != null && type == LookmlFieldType.COUNT) {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.COUNT_IGNORES_SQL
                )
            }

            val qualifiedName = LookmlExplore.qualifiedName(name, viewName)
            // We may need to make a LookmlField for the field that is ordered by.
            val (orderByFieldCreated, internallyCreatedObField, finalOrderByFieldName) = calculateAndMakeOrderByField(
                overrideType,
                name,
                sql,
                sqlCases,
                alphaSort
            )
            // A var because a bin-level field, built later, can take its place.
            var internallyCreatedField = internallyCreatedObField

            // The declared field keeps its own lookml order index; derived fields get one slightly
            // after the previously derived one.
            val lookmlOrderIdx = if (name == this.localName) {
                // The declared field keeps the index it was given. For an index of 3.0, derived
                // fields get 3.5, 3.500001 and so on, in build order.
                this.lookmlOrderIdx
            } else {
                derivedFieldLookmlIndex.also { derivedFieldLookmlIndex += 1e-06 /* epsilon */ }
            }

            // An expression on a type that cannot return one, or an expression together with
            // declared SQL, is reported and then cleared on the builder, so later fields from the
            // same builder are built without it.
            if (this.lexpExpression != null) {
                overrideType.lexpExpressionReturnType(isMeasure, datatype) ?: run {
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.EXPRESSION_PARAMETER_NOT_SUPPORTED_ON_TYPE,
                        fileAndLineNumber,
                        listOf(
                            if (isMeasure) "measures" else "dimensions",
                            overrideType.lookmlName()
                        ),
                        qualifiedName
                    )
                    // squelch the broken lexp effect so we don't get curious bonus errors later
                    lexpExpression = null
                }

                // Time frames whose SQL defaulted to ${TABLE}.<name> pass noProvidedSql, so only
                // SQL written in LookML conflicts with an expression.
                if (!noProvidedSql && sql != null) {
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.SQL_AND_EXPRESSION,
                        fileAndLineNumber
                    )
                    // squelch the broken lexp effect so we don't get curious bonus errors later
                    lexpExpression = null
                }
            }

            // validation to prevent circular references for suggest_dimension in parameters
            suggestDimension?.let {
                // Circular only when the suggestion comes from the field's own view (no
                // suggest_explore, or one equal to the view name) and the qualified
                // suggest_dimension is this very field.
                if (
                    (suggestExplore == null || suggestExplore == viewName) &&
                    LookmlExplore.qualifiedName(it, viewName) == qualifiedName
                ) {
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.SUGGEST_DIMENSION_CIRCULAR_REFERENCE,
                        templateArgs = listOf(qualifiedName)
                    )
                }
            }

            // Escape underscores in string allowed values.
            if (allowedValues != null) {
                // Only string values change: "a_b" becomes "a^_b", while other values and all
                // labels are untouched. The escaped list is written back to the builder.
                allowedValues = allowedValues!!.map { allowedValue ->
                    Field.AllowedValue(
                        (allowedValue.value as? String)?.replace("_", "^_") ?: allowedValue.value,
                        allowedValue.label
                    )
                }
            }

            // Every field of a dimension group records the group's declared local name.
            val dimGroupName = if (this.isGroup) this.localName else null
            // For "users.name" the label defaults to the titleized "name" and the view label to
            // the titleized "users"; an unscoped name only supplies a default label.
            val (resolvedLabel, explicitScopeViewName) = if (explicitScope) {
                val parts = name.split('.')
                (label ?: titleizeWithLocalizability(parts[1])) to titleizeWithLocalizability(parts[0])
            } else {
                (label ?: titleizeWithLocalizability(name)) to null
            }

            // Yes/no fields get their label augmented.
            val finalLabel = augmentLabelForYesNo(resolvedLabel, overrideType)

            // this can be overridden by the explicitly declared value
            val finalViewLabel = viewLabel ?: explicitScopeViewName

            // List fields must reference a valid list field, and issues are reported to this
            // builder's collector.
            if (overrideType == LookmlFieldType.LIST) {
                validateListField(qualifiedName)
            }
            // Filters are only allowed on built-in numeric aggregates, the same types filteredSql
            // wraps.
            if (filters != null && !overrideType.isBuiltInNumericAggregate) {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.FILTERS_NOT_SUPPORTED_ON_TYPE,
                    templateArgs = listOf(overrideType.lookmlName())
                )
            }
            // Null unless this is a LOCATION field. When one is built, its name becomes
            // internallyCreatedField and replaces any order-by field name.
            val binLevelField = makeBinLevelField(overrideType, sql, name, aliases)
            if (binLevelField != null) {
                internallyCreatedField = binLevelField.localName
            }
            // case_sensitive is reported if the dialect cannot honor it, but the value is still
            // stored.
            if (caseSensitive != null && !htDialect.supportsCaseSensitive()) {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.DIALECT_DOES_NOT_SUPPORT_CASE_SENSITIVE,
                    fileAndLineNumber,
                    listOf(htDialect.label)
                )
            }

            // Only DISTANCE fields validate and keep location fields and units; all other types
            // get nulls.
            val (distanceStartLocationField, distanceEndLocationField, units) =
                if (overrideType == LookmlFieldType.DISTANCE) {
                    validateDistanceParameters(qualifiedName)
                } else {
                    Triple(null, null, null)
                }

            // Distance fields without a format get two decimals followed by the unit's
            // abbreviation. This writes the builder's valueFormat, so later fields from the same
            // builder keep it.
            if (units != null) {
                valueFormat = valueFormat ?: "#,##0.00\" ${units.abbreviation}\""
            }
            /**
             * Time zone conversion is skipped for date types, except for day durations.
             */
            val finalConvertTz = when {
                // With a DATE or YYYYMMDD datatype, only DURATION_DAY fields convert time zones;
                // every other date-typed field skips conversion.
                !convertTz -> false
                datatype == LookmlObjectTypes.DataType.DATE || datatype == LookmlObjectTypes.DataType.YYYYMMDD ->
                    overrideType == LookmlFieldType.DURATION_DAY
                else -> true
            }

            // Approximate optimization drops the precision.
            val precision: Long = when {
                // -1 marks the precision as dropped for approximate optimization; otherwise the
                // builder's precision, 6 by default, is used.
                allowApproximateOptimization -> -1
                else -> precision
            }

            // Filters must stay filterable: can_filter false is reported and set back to true on
            // the builder.
            if (isFilter && canFilter == false) {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.CAN_FILTER_CANNOT_BE_FALSE_FOR_FILTERS,
                    fileAndLineNumber
                )
                canFilter = true
            }

            // Types that cannot be filtered report an explicit true, and the stored canFilter
            // below is false for them whatever was set.
            if (!overrideType.supportsFiltering && canFilter == true) {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.CAN_FILTER_CANNOT_BE_SET_FOR_FIELD_TYPE,
                    fileAndLineNumber,
                    listOf(overrideType.lookmlName())
                )
            }

            // Dimensions that cannot be filtered have their declared drill fields reported.
            if (drillFields != null && canFilter == false && !isMeasure) {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.DRILL_FIELDS_WITH_FALSE_CAN_FILTER,
                    fileAndLineNumber
                )
            }

            // The percentile must lie strictly between 0 and 100: 0 and 100 are reported as
            // invalid, 50 passes, and a missing value is reported separately.
            if (overrideType == LookmlFieldType.PERCENTILE || overrideType == LookmlFieldType.PERCENTILE_DISTINCT) {
                if (percentile == null) {
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.NO_PERCENTILE_DECLARED, fileAndLineNumber, listOf(qualifiedName)
                    )
                } else if (percentile!! <= 0 || percentile!! >= 100) {
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.INVALID_PERCENTILE, fileAndLineNumber, listOf(qualifiedName)
                    )
                }
            }

            // Running totals and percent-of-total measures default to ROW; other types keep null
            // unless a direction was declared.
            val directionWithDefault = direction
                ?: if (overrideType == LookmlFieldType.RUNNING_TOTAL || overrideType == LookmlFieldType.PERCENT_OF_TOTAL) TotalingDirection.ROW
                else null

            // Datetime base types never end up with a null datatype.
            val typeDataType = when {
                overrideType.baseType == LookmlFieldBaseType.DATETIME && datatype == null -> LookmlObjectTypes.DataType.TIMESTAMP
                else -> datatype
            }

            // Percent types default to a whole-number format with a percent sign.
            val valueFormatWithDefault = valueFormat
                ?: if (overrideType == LookmlFieldType.PERCENT_OF_PREVIOUS || overrideType == LookmlFieldType.PERCENT_OF_TOTAL) {
                    "#,##0\"%\""
                } else {
                    null
                }

            // Numbers are kept, strings are parsed as Int and then as Double, and everything else
            // is dropped: "5" gives 5, "2.5" gives 2.5 and "x" is dropped.
            val tiersAsNumbers = tiers?.mapNotNull {
                when (it) {
                    is Number -> it
                    is String -> it.toIntOrNull() ?: it.toDoubleOrNull()
                    else -> null
                }
            }

            // Most values come from builder state shared by every field this builder makes; the
            // per-field values are the arguments. canFilter is true only when the type supports
            // filtering and it was not set false, and sqlExactlyAsDeclaredInLookml keeps the
            // builder's SQL before any defaults.
            val mainField = LookmlField(
                name = qualifiedName,
                localName = name,
                type = overrideType,
                viewName = viewName,
                declaredSql = finalSqlWithExoticHandling,
                labelShortRaw = finalLabel,
                viewLabelRaw = finalViewLabel,
                viewLabelSpecifiedOnField = viewLabelSpecifiedOnField,
                groupLabelRaw = groupLabel,
                groupItemLabelRaw = groupItemLabel,
                descriptionRaw = description,
                labelFromParameter = labelFromParameter,
                defaultValue = defaultValue,
                isMeasure = isMeasure,
                isFilter = isFilter,
                isParameter = isParameter,
                hidden = hidden,
                aliases = aliases,
                orderByFieldOriginalName = finalOrderByFieldName,
                datatype = typeDataType,
                primaryKey = primaryKey,
                convertTz = finalConvertTz,
                sqlCases = sqlCases,
                tierStyle = styleName ?: if (overrideType == LookmlFieldType.TIER) DEFAULT_TIER_STYLE_NAME else null,
                tiers = tiersAsNumbers,
                definitionErrors = errorCollector.toUpstreamErrors(),
                fileAndLineNum = fileAndLineNumber,
                precision = precision,
                dimGroupName = dimGroupName,
                filters = filters,
                filterExpression = filterExpression,
                allowedValues = allowedValues,
                html = html,
                sqlDistinctKey = sqlDistinctKey,
                lexpExpression = lexpExpression,
                requiredFieldsDeclared = requiredFields,
                lookmlOrderIdx = lookmlOrderIdx,
                approximate = approximate,
                links = links + actions,
                requiredAccessGrants = requiredAccessGrants,
                totalingDirection = directionWithDefault,
                tags = tags,
                listField = listField,
                mapLayer = mapLayer,
                internallyCreatedFieldLocal = internallyCreatedField,
                internallyCreatedFor = internallyCreatedFor,
                percentile = percentile,
                skipDrillFilter = skipDrillFilter,
                valueFormatSpecified = valueFormatWithDefault,
                strictValueFormat = strictValueFormat,
                suggestExplore = suggestExplore,
                suggestDimension = suggestDimension,
                sqlLatitude = sqlLatitude,
                sqlLongitude = sqlLongitude,
                startLocationFieldDeclared = distanceStartLocationField,
                endLocationFieldDeclared = distanceEndLocationField,
                units = units,
                caseSensitive = caseSensitive,
                canFilter = overrideType.supportsFiltering && (canFilter ?: true),
                suggestable = suggestable,
                bypassSuggestRestrictions = bypassSuggestRestrictions,
                suggestPersistFor = suggestPersistFor,
                fullSuggestions = fullSuggestions,
                suggestionsInLookml = suggestions,
                drillFieldsInLookml = drillFields,
                sqlExactlyAsDeclaredInLookml = this.sql
            )

            // The main field always comes first, which makeBinLevelField and
            // calculateAndMakeOrderByField rely on through first(); derived fields follow.
            val builtFields = mutableListOf(mainField)

            orderByFieldCreated?.let {
                builtFields.add(it)
            }

            // Locations add their bin-level field and then four hidden measures, one per direction
            // and extent. For example, "store_latitude_min" is typed MIN over the latitude SQL.
            if (overrideType == LookmlFieldType.LOCATION) {
                binLevelField?.let { builtFields.add(it) }
                // break down the boundaries into more fields
                extentBoundPairs.forEach { (direction, extent) ->
                    builtFields += makeField(
                        "${name}_${direction}_$extent",
                        LookmlFieldType.valueOf(
                            extent.uppercase()
                        ),
                        sql = when (direction) {
                            "latitude" -> sqlLatitude
                            else -> sqlLongitude
                        },
                        aliases = aliases?.map { alias -> "${alias}_${direction}_$extent" },
                        isMeasure = true,
                        hidden = true
                    )
                }
            }

            return builtFields
        }
    }

    companion object {
        /**
         * Timeframes used when a time dimension group declares none. They include MONTH_NUM and
         * DAY_OF_WEEK_INDEX, so month-name and weekday frames reuse these as their order-by
         * fields.
         */
        val DEFAULT_TIMEFRAMES: List<TimeFrame> = listOf(
            TimeFrame.DATE, TimeFrame.DAY_OF_MONTH, TimeFrame.DAY_OF_WEEK, TimeFrame.DAY_OF_WEEK_INDEX,
            TimeFrame.DAY_OF_YEAR, TimeFrame.HOUR, TimeFrame.HOUR_OF_DAY, TimeFrame.MINUTE, TimeFrame.MONTH,
            TimeFrame.MONTH_NUM, TimeFrame.MONTH_NAME, TimeFrame.QUARTER, TimeFrame.QUARTER_OF_YEAR, TimeFrame.RAW,
            TimeFrame.TIME, TimeFrame.TIME_OF_DAY, TimeFrame.WEEK, TimeFrame.WEEK_OF_YEAR, TimeFrame.YEAR
        )
        /**
         * Reversed so the largest interval comes first: YEAR, QUARTER and so on down to SECOND.
         */
        val DEFAULT_INTERVALS: List<Interval> = listOf(
            Interval.SECOND, Interval.MINUTE, Interval.HOUR, Interval.DAY, Interval.WEEK, Interval.MONTH,
            Interval.QUARTER, Interval.YEAR
        ).reversed()
        /**
         * Separator markers for packing several SQL parts into one declaredSql. Each holds a
         * random UUID created when the companion is initialized, so the text differs per process,
         * and code that splits the parts must use these values rather than literals.
         */
        val DURATION_PARTITION = "|DURATION_PARTITION::${UUID.randomUUID()}|"
        val LOCATION_PARTITION = "|LOCATION_PARTITION::${UUID.randomUUID()}|"
        val DISTANCE_PARTITION = "|DISTANCE_PARTITION::${UUID.randomUUID()}|"
        /**
         * Default tier style; fields with this style get no generated sort field.
         */
        const val DEFAULT_TIER_STYLE_NAME = "classic"
        // Field names that usually hold identifiers or years rather than quantities
        private val LIKELY_COMMA_NAME_REGEX = Regex("(?i)(.*[._])?(id|year|zip|zipcode)")
        // (direction, extent) for every combination of latitude/longitude and min/max. The
        // builder names a location's extent measures after these pairs and types them MIN or MAX.
        private val extentBoundPairs: List<Pair<String, String>> = listOf("latitude", "longitude").flatMap { direction ->
            listOf("min", "max").map { extent -> direction to extent }
        }

        /**
         * The titleized name as an unlocalized, non-strict string.
         */
        fun titleizeWithLocalizability(name: String): LocalizableString =
                UnLocalizedString(LookmlUtils.lookerTitleize(name), false)

        /**
         * Commas apply only to numeric fields that are not primary keys and whose name does not
         * look like an id, year or zip code. "orders.amount" gets commas and "orders.user_id" and
         * "orders.year" do not, while "orders.paid" does, because the id must follow a period or
         * an underscore.
         */
        fun defaultFormattingHasCommas(field: Field): Boolean {
            return field.type.baseType == LookmlFieldBaseType.NUMBER &&
                    !field.primaryKey &&
                    !LIKELY_COMMA_NAME_REGEX.matches(field.name)
        }

        /**
         * Yes/no fields with unlocalized labels get " (Yes / No)" appended and keep their
         * strictness, so "Is Active" becomes "Is Active (Yes / No)". Localized labels stay
         * unchanged.
         */
        fun augmentLabelForYesNo(originalLabel: LocalizableString, type: LookmlFieldType): LocalizableString =
                if (originalLabel.localized || type != LookmlFieldType.YESNO) originalLabel
                else
                        UnLocalizedString(
                                originalLabel.rawValue() + " (Yes / No)",
                                originalLabel.strict(),
                        )

        /**
         * For a field named "store" this gives the builder's extent measures
         * store_latitude_min, store_latitude_max, store_longitude_min, store_longitude_max.
         */
        fun allExtentFieldsForField(field: LookmlField): List<String> =
                extentBoundPairs.map { (direction, extent) -> "${field.name}_${direction}_${extent}" }
    }
}
