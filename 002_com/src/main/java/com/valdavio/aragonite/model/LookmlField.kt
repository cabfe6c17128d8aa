package com.valdavio.aragonite.model

import com.valdavio.aragonite.interfaces.DrillableField
import com.valdavio.aragonite.interfaces.Explore
import com.valdavio.aragonite.interfaces.Field
import com.valdavio.aragonite.interfaces.FieldFromView
import com.valdavio.aragonite.interfaces.LiquidRenderableString
import com.valdavio.aragonite.interfaces.LocalizableString
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.MapLayer
import com.valdavio.aragonite.interfaces.QueryInternalParameters
import com.valdavio.aragonite.interfaces.QueryParams
import com.valdavio.lookml_common.Interval
import com.valdavio.lookml_common.LookmlFieldType
import com.valdavio.lookml_common.LookmlObjectTypes
import com.valdavio.lookml_common.TimeFrame
import java.util.UUID

data class LookmlField(
    override val name: String,
    override val localName: String,
    override val type: LookmlFieldType,
    override val viewName: String,
    val declaredSql: String,
    private val labelShortRaw: LocalizableString,
    private val viewLabelRaw: LocalizableString,
    private val viewLabelSpecifiedOnField: Boolean,
    private val groupLabelRaw: LocalizableString?,
    private val groupItemLabelRaw: LocalizableString?,
    private val descriptionRaw: LocalizableString?,
    override val labelFromParameter: String?,
    val defaultValue: String?,
    private val isMeasure: Boolean,
    private val isFilter: Boolean,
    override val isParameter: Boolean,
    private val hidden: Boolean,
    val aliases: List<String>?,
    private val orderByFieldOriginalName: String,
    val datatype: LookmlObjectTypes.DataType?,
    private val primaryKey: Boolean,
    private val convertTz: Boolean,
    val sqlCases: SqlCase?,
    val tierStyle: String?,
    val tiers: List<Number>?,
    val definitionErrors: LookmlErrorCollector.UpstreamLookmlErrors,
    override val fileAndLineNum: LookmlErrorCollector.FileAndLineNumber,
    private val precision: Long,
    val dimGroupName: String?,
    val filters: Map<String, String>?,
    val filterExpression: String?,

    override val allowedValues: List<Field.AllowedValue>?,

    override val html: String?,

    val sqlDistinctKey: String?,

    val lexpExpression: String?,

    private val requiredFieldsDeclared: List<String>,

    val lookmlOrderIdx: Double?,
    private val approximate: Boolean,
    val links: List<Link>,
    val requiredAccessGrants: List<String>?,
    val totalingDirection: TotalingDirection?,
    val tags: List<String>?,
    val listField: String?,
    val mapLayer: MapLayer?,
    private val internallyCreatedFieldLocal: String?,
    val internallyCreatedFor: String?,
    val percentile: Double?,
    private val skipDrillFilter: Boolean,
    private val valueFormatSpecified: String?,
    private val strictValueFormat: Boolean,
    val suggestExplore: String?,
    val suggestDimension: String?,
    val sqlLatitude: String?,
    val sqlLongitude: String?,
    private val startLocationFieldDeclared: String?,
    private val endLocationFieldDeclared: String?,
    val units: LookmlObjectTypes.DistanceUnits?,

    val caseSensitive: Boolean?,

    private val canFilter: Boolean,

    // compound suggest properties ----------------
    private val suggestable: Boolean,
    private val bypassSuggestRestrictions: Boolean,
    val suggestPersistFor: Int?,
    private val fullSuggestions: Boolean?,

    private val suggestionsInLookml: List<String>?,

    private val drillFieldsInLookml: List<String>,

    val sqlExactlyAsDeclaredInLookml: String?
) : FieldFromView, DrillableField {
    enum class TotalingDirection {ROW, COLUMN}

    // Starts out true only for parameters. Being declared in the body, it takes no part in equals
    // or hashCode.
    override var dynamic: Boolean = isParameter

    // Qualified against viewName at construction, so a copy with a new viewName requalifies it.
    override val orderByField: String? = LookmlExplore.qualifiedName(orderByFieldOriginalName, viewName)

    // An empty declared list becomes null, so callers see null when nothing is required.
    override val requiredFields: List<String>? = requiredFieldsDeclared.ifEmpty { null }

    fun renameView(newViewAlias: String, overrideViewLabel: LocalizableString?): LookmlField {
        // When wasQualified holds, the local name is kept unprefixed; otherwise it becomes
        // "alias.localName", e.g. "o.total" for alias "o".
        val newName = if (wasQualified) localName else "$newViewAlias.$localName"

        // A view label set on the field, or one on a qualified field, survives renaming. Otherwise
        // the override wins, falling back to the titleized alias.
        val newViewLabel = if (wasQualified || viewLabelSpecifiedOnField) {
            viewLabel
        } else {
            overrideViewLabel ?: (newViewAlias.titleizeWithLocalizability())
        }

        // copy() reruns the class-body initializers, so orderByField, requiredFields and the lazy
        // values are rebuilt against the new view name, and dynamic is reset to isParameter.
        return this.copy(
            name = newName,
            viewName = newViewAlias,
            viewLabelRaw = newViewLabel
        )
    }

    override val qualifiedDimGroupName get() = if (dimGroupName != null) {
        "$viewName.$dimGroupName"
    } else {
        null
    }

    val startLocationField get() =
        startLocationFieldDeclared?.let { LookmlExplore.qualifiedName(it, viewName) }
    val endLocationField get() =
        endLocationFieldDeclared?.let { LookmlExplore.qualifiedName(it, viewName) }

    // Suggestions declared in LookML take precedence over the case labels; null when neither
    // exists.
    val suggestions get() = suggestionsInLookml ?: sqlCases?.suggestions()

    fun runtimeLiquidTemplates(internalParams: QueryInternalParameters, errorCollector: LookmlErrorCollector): List<String> {
        // Nulls are collected and dropped at the end. Order is html, then per link its url, label,
        // icon url, form url, param values and form defaults.
        val runtimeTemplateFields = mutableListOf(html)
        for (link in links) {
            runtimeTemplateFields += link.url
            // With no "locale" user attribute the label renders with a null locale.
            runtimeTemplateFields += link.label?.renderString(
                internalParams.userAttributeMap["locale"]?.value,
                errorCollector,
                fileAndLineNum
            )
            runtimeTemplateFields += link.iconUrl
            runtimeTemplateFields += link.formUrl
            for (kvp in link.params) {
                runtimeTemplateFields += kvp.value
            }

            for (formParam in link.form) {
                runtimeTemplateFields += formParam.default
            }
        }

        return runtimeTemplateFields.filterNotNull()
    }

    // Only location fields have a bin level field, and it is still null without an internally
    // created field.
    override val binLevelField get() = if (
        type == LookmlFieldType.LOCATION
    ) {
        internallyCreatedField
    } else {
        null
    }

    fun changedLabelFromQueryTimeOverride(
        explore: Explore,
        queryParams: QueryParams,
        locale: String?,
        errorCollector: LookmlErrorCollector
    ): String? {
        var result: String? = null
        if (labelFromParameter != null) {
            val paramField = explore.getField(
                LookmlExplore.qualifiedName(labelFromParameter, viewName)
            )
            if (paramField != null && paramField.isParameter) {
                // Null when the query sets no filter on the parameter, which makes the result null
                // too.
                val mettleableParamValue = queryParams.filters[paramField.name]
                val expandedParamValue = paramField.allowedValues?.firstOrNull { it.value == mettleableParamValue }?.label?.renderString(
                    locale,
                    errorCollector,
                    fileAndLineNum
                )
                // The label of the matching allowed value wins; otherwise the raw filter value is
                // used.
                result = expandedParamValue ?: mettleableParamValue
            }
        }
        return result
    }

    val description: LiquidLocalizableString? = descriptionRaw?.let { LiquidLocalizableString(it) }

    val groupItemLabel: LiquidLocalizableString? = groupItemLabelRaw?.let { LiquidLocalizableString(it) }

    val groupLabel: LiquidLocalizableString? = groupLabelRaw?.let { LiquidLocalizableString(it) }

    val viewLabel: LiquidLocalizableString = LiquidLocalizableString(viewLabelRaw)

    override val labelShort: LiquidLocalizableString = LiquidLocalizableString(labelShortRaw)

    override val formatUsingCommas: Boolean by lazy {
        // Only measures qualify, whatever the name.
        isMeasure && LIKELY_COMMA_NAME_REGEX.matches(name)
    }

    // Whether the declared SQL refers to a field through a ${view.field} reference
    private val refsAnotherView: Boolean by lazy {
        Regex("""\$\{\w+\.\w+}""").containsMatchIn(declaredSql)
    }

    // Qualified with the current viewName, so it follows renameView.
    val internallyCreatedField get() = internallyCreatedFieldLocal?.let { "$viewName.$it" }

    override val label: LiquidRenderableString by lazy {
        labelShort
    }

    override val valueFormat get() = if (type.isDuration) {
        // Durations default to format "0" when none is specified.
        valueFormatSpecified ?: "0"
    } else { valueFormatSpecified }

    fun enumerations(
        explore: Explore
    ): List<Field.AllowedValue>? {
        // Built-in enumerations for the type win over everything else.
        return type.builtInEnumerations(explore.model.weekStartOffset)
            // Case-when fields enumerate their branch labels, including the else label
            ?: if (sqlCases == null) {
                this.allowedValues
            } else {
                // Null labels, such as an absent else, are dropped by mapNotNull. Each label is
                // its own value and is localized strictly only when the model's localizer is
                // strict.
                sqlCases.run { whenClauses.map { it.label } + elseLabel }
                    .mapNotNull { l: String? ->
                        l?.let {
                            val localizer = explore.model.localizer
                            Field.AllowedValue(it, LiquidLocalizableString(UnLocalizedString(it, localizer != null && localizer.strict())))
                        }
                    }
            }
    }

    fun subTableRefs(sql: String, explore: Explore) =
        sql.replace("\${TABLE}", if (explore is LookmlExplore) {
            explore.sqlGenerationHelper.quoteTableName(viewName)
        } else {
            explore.model.htDialect.quoteTableName(viewName)
        })

    companion object {
        val DEFAULT_TIMEFRAMES: List<TimeFrame> = listOf(
            TimeFrame.DATE, TimeFrame.DAY_OF_MONTH, TimeFrame.DAY_OF_WEEK, TimeFrame.DAY_OF_WEEK_INDEX,
            TimeFrame.DAY_OF_YEAR, TimeFrame.HOUR, TimeFrame.HOUR_OF_DAY, TimeFrame.MINUTE, TimeFrame.MONTH,
            TimeFrame.MONTH_NUM, TimeFrame.MONTH_NAME, TimeFrame.QUARTER, TimeFrame.QUARTER_OF_YEAR, TimeFrame.RAW,
            TimeFrame.TIME, TimeFrame.TIME_OF_DAY, TimeFrame.WEEK, TimeFrame.WEEK_OF_YEAR, TimeFrame.YEAR
        )
        val DEFAULT_INTERVALS: List<Interval> = listOf(
            Interval.SECOND, Interval.MINUTE, Interval.HOUR, Interval.DAY, Interval.WEEK, Interval.MONTH,
            Interval.QUARTER, Interval.YEAR
        ).reversed()
        // Each marker embeds a UUID drawn once per process, so it is unlikely to appear in user
        // text. A marker written by one process will not match in another.
        val DURATION_PARTITION = "|DURATION_PARTITION::${UUID.randomUUID()}|"
        val LOCATION_PARTITION = "|LOCATION_PARTITION::${UUID.randomUUID()}|"
        val DISTANCE_PARTITION = "|DISTANCE_PARTITION::${UUID.randomUUID()}|"
        const val DEFAULT_TIER_STYLE_NAME = "classic"
        // Case-sensitive and anchored at the end, so "users.birth_year" and "order_id" match but
        // "users.id_count" does not.
        private val LIKELY_COMMA_NAME_REGEX = """.*(?:id|year|decade)$""".toRegex()
        // (direction, extent) for every combination of latitude/longitude and min/max
        private val extentBoundPairs: List<Pair<String, String>> = listOf("latitude", "longitude").flatMap { direction ->
            listOf("min", "max").map { extent -> direction to extent }
        }
    }
}
