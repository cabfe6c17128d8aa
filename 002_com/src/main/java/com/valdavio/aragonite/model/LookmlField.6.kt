/*
 * Holds the declared attributes of one LookML field: `LookmlField` is an immutable value, and
 * `Builder` collects a field's settings one call at a time. Each `Builder` setter stores its value
 * and returns the same builder, so calls can be chained. Unparseable `type` and `timeframes`
 * inputs are reported to the shared error collector instead of throwing. Some outcomes depend on
 * call order. `type` fills in a default `datatype`. `timeframes` reports unknown names only if the
 * type is already `TIME`. `viewLabel` keeps a label given on the field itself over labels from
 * elsewhere. `LookmlField.equals` compares values attribute by attribute.
 */
package com.valdavio.aragonite.model

import com.valdavio.aragonite.interfaces.DrillableField
import com.valdavio.aragonite.interfaces.Field
import com.valdavio.aragonite.interfaces.FieldFromView
import com.valdavio.aragonite.interfaces.LocalizableString
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.MapLayer
import com.valdavio.aragonite.interfaces.Model
import com.valdavio.dialects.HTDialect
import com.valdavio.lookml_common.Interval
import com.valdavio.lookml_common.LookmlFieldBaseType
import com.valdavio.lookml_common.LookmlFieldType
import com.valdavio.lookml_common.LookmlObjectTypes
import com.valdavio.lookml_common.TimeFrame

/**
 * Because `equals` is written out below, it replaces the one a data class would otherwise
 * generate. The other data-class members (`copy`, `toString`, `componentN`) are still built from
 * the constructor properties listed here.
 */
data class LookmlField(
    override val name: String,
    override val localName: String,
    override val type: LookmlFieldType,
    private val declaredSql: String,
    private val labelShortRaw: LocalizableString,
    private val viewLabelRaw: LocalizableString,
    private val viewLabelSpecifiedOnField: Boolean,
    private val groupLabelRaw: LocalizableString,
    private val groupItemLabelRaw: LocalizableString,
    private val descriptionRaw: LocalizableString,
    override val labelFromParameter: String?,
    private val defaultValue: String?,
    override val isMeasure: Boolean,
    override val isFilter: Boolean,
    override val isParameter: Boolean,
    private val hidden: Boolean,
    override val aliases: List<String>?,
    private val orderByFieldOriginalName: String,
    override val datatype: LookmlObjectTypes.DataType?,
    private val sqlCases: SqlCase?,
    private val tierStyle: String?,
    private val tiers: List<Number>?,
    private val dimGroupName: String?,
    override val filters: Map<String, String>?,
    override val allowedValues: List<Field.AllowedValue>?,
    private val lexpExpression: String?,
    private val requiredFieldsDeclared: List<String>,
    private val lookmlOrderIdx: Double?,
    private val approximate: Boolean,
    private val links: List<Link>,
    override val requiredAccessGrants: List<String>?,
    private val totalingDirection: TotalingDirection?,
    override val tags: List<String>?,
    private val mapLayer: MapLayer?,
    private val internallyCreatedFieldLocal: String,
    private val internallyCreatedFor: String?,
    private val percentile: Double?,
    private val skipDrillFilter: Boolean,
    private val valueFormatSpecified: String,
    private val strictValueFormat: Boolean,
    private val suggestExplore: String?,
    private val suggestDimension: String?,
    private val sqlLatitude: String?,
    private val sqlLongitude: String?,
    private val startLocationFieldDeclared: String,
    private val endLocationFieldDeclared: String,
    private val units: LookmlObjectTypes.DistanceUnits?,
    val requiredFields: List<String>?,
    private val suggestable: Boolean,
    private val bypassSuggestRestrictions: Boolean,
    private val suggestPersistFor: Int?,
    private val fullSuggestions: Boolean?,
    private val suggestionsInLookml: List<String>,
    private val drillFieldsInLookml: List<String>,
    private val sqlExactlyAsDeclaredInLookml: String?,
) : FieldFromView, DrillableField {

    // Same reference returns true at once, and any non-`LookmlField` (including null) returns
    // false. Otherwise the two fields are compared property by property. The comparison also
    // covers properties outside this constructor, such as `viewName`, `primaryKey`, `html` and
    // `canFilter`.
    override fun equals(other: Any?): Boolean = when {
        this === other -> true
        other !is LookmlField -> false
        else -> {
            // `&&` stops at the first mismatch, so two fields with different `name` values are
            // rejected without reading the rest. Adding a property to the class needs a matching
            // line here, or that property will be ignored by equality.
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

    // Stored as `totalingDirection` on a field; the builder holds it in `direction`.
    enum class TotalingDirection {
        ROW,
        COLUMN,
    }

    // Mutable and built once per field. Its constructor fixes the view context: issues go to
    // `errorCollector`, while `viewName`, `fileAndLineNumber`, `htDialect`, `tierComputer` and
    // `lookmlOrderIdx` are shared by everything the builder records.
    class Builder(
        private val errorCollector: LookmlErrorCollectorImpl,
        private val viewName: String,
        private val fileAndLineNumber: LookmlErrorCollector.FileAndLineNumber,
        private val htDialect: HTDialect,
        private val tierComputer: Model.TierComputer,
        private val lookmlOrderIdx: Double,
    ) {
        /**
         * Starts at 0.0 and is not changed by any setter shown here.
         */
        private var derivedFieldLookmlIndex: Double = 0.0
        /**
         * Null means no name has been given yet; `hasName` reports exactly this.
         */
        private var localName: String? = null
        private var sql: String? = null
        private var sqlStart: String? = null
        private var sqlEnd: String? = null
        private var label: LocalizableString? = null
        private var viewLabel: LocalizableString? = null
        /**
         * True once the stored view label came from the field itself. Later `viewLabel` calls with
         * `onField = false` then leave the label alone.
         */
        private var viewLabelSpecifiedOnField: Boolean = false
        private var groupLabel: LocalizableString? = null
        private var groupItemLabel: LocalizableString? = null
        private var labelFromParameter: String? = null
        private var defaultValue: String? = null
        private var description: LocalizableString? = null
        private var isMeasure: Boolean = false
        private var isFilter: Boolean = false
        private var isParameter: Boolean = false
        private var hidden: Boolean = false
        /**
         * Null until `type` is called. `timeframes` reads it to decide whether unknown timeframe
         * names are reported.
         */
        private var type: LookmlFieldType? = null
        private var isGroup: Boolean = false
        private var allowApproximateOptimization: Boolean = false
        private var aliases: List<String>? = null
        private var timeFrames: List<TimeFrame>? = null
        private var intervals: List<Interval>? = null
        private var primaryKey = false
        private var orderByField: String? = null
        private var datatype: LookmlObjectTypes.DataType? = null
        private var convertTz: Boolean = false
        private var sqlCases: SqlCase? = null
        private var alphaSort: Boolean = false
        private var suggestable: Boolean = false
        private var suggestions: List<String>? = null
        private var bypassSuggestRestrictions: Boolean = false
        private var suggestPersistFor: Int? = null
        private var fullSuggestions: Boolean? = null
        private var precision: Long = 0L
        private var filters: Map<String, String>? = null
        private var filterExpression: String? = null
        /**
         * Held as `List<Any>` while parsing, whereas `LookmlField.tiers` is a `List<Number>`.
         */
        private var tiers: List<Any>? = null
        private var styleName: String? = null
        private var allowedValues: List<Field.AllowedValue>? = null
        private var html: String? = null
        private var sqlDistinctKey: String? = null
        private var lexpExpression: String? = null
        private var requiredFields: List<String>? = null
        private var approximate: Boolean = false
        private var links: List<Link>? = null
        private var actions: List<Link>? = null
        private var direction: LookmlField.TotalingDirection? = null
        private var requiredAccessGrants: List<String>? = null
        private var skipDrillFilter: Boolean = false
        private var drillFields: List<String>? = null
        private var valueFormat: String? = null
        private var strictValueFormat: Boolean = false
        private var tags: List<String>? = null
        private var listField: String? = null
        private var percentile: Double? = null
        private var suggestDimension: String? = null
        private var suggestExplore: String? = null
        private var mapLayer: MapLayer? = null
        private var sqlLatitude: String? = null
        private var sqlLongitude: String? = null
        private var startLocationField: String? = null
        private var endLocationField: String? = null
        /**
         * Kept as raw text here; `LookmlField.units` is the typed `DistanceUnits`.
         */
        private var units: String? = null
        private var caseSensitive: Boolean? = null
        private var canFilter: Boolean? = null

        /**
         * Lets code in the same module ask whether the field being built is a measure.
         */
        internal fun isMeasure() = isMeasure

        /**
         * True once `name` has been called, even with an empty string.
         */
        fun hasName(): Boolean = localName != null

        /**
         * Each plain setter overwrites its value without checks, so with repeated calls the last
         * one wins.
         */
        fun name(localName: String): Builder = this.also { this.localName = localName }
        fun sql(sql: String): Builder = this.also { this.sql = sql }
        fun sqlStart(sqlStart: String): Builder = this.also { this.sqlStart = sqlStart }
        fun sqlEnd(sqlEnd: String): Builder = this.also { this.sqlEnd = sqlEnd }
        /**
         * Uppercases the text before the enum lookup, so "time" and "Time" both give `TIME`. For
         * an unknown text such as "foo", one `UNKNOWN_FIELD_TYPE` issue with argument "foo" is
         * recorded and the type falls back to `STRING`. No exception reaches the caller.
         */
        fun type(type: String): Builder = this.also {
            this.type = try {
                LookmlFieldType.valueOf(type.uppercase())
            } catch (e: IllegalArgumentException) {
                errorCollector.addIssueFromTemplate(LookmlErrorTemplate.UNKNOWN_FIELD_TYPE, templatedStringArgs = listOf(type))
                LookmlFieldType.STRING
            }
            // A datetime-based type gets `TIMESTAMP` as its datatype only when no datatype was set
            // before this call. A datatype that is already set is kept.
            if (this.type?.baseType == LookmlFieldBaseType.DATETIME && this.datatype == null) {
                this.datatype = LookmlObjectTypes.DataType.TIMESTAMP
            }
        }

        fun label(label: LocalizableString?): Builder = this.also { this.label = label }

        /**
         * A label given on the field always wins and marks the flag. A label from elsewhere is
         * taken only while no field label exists. Example: `(A, true)` then `(B, false)` keeps A.
         * `(B, false)` then `(A, true)` ends with A. Two `false` calls keep the later one. A null
         * label with `onField = true` clears the stored label.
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
         * Replaces any earlier list. Each name is uppercased and looked up as a `TimeFrame`, and
         * names with no match are dropped by `mapNotNull`. So `["x", "y"]` with only "x" valid
         * stores just x's timeframe.
         */
        fun timeframes(timeframes: List<String>): Builder = this.also {
            timeFrames = timeframes.mapNotNull {
                try {
                    TimeFrame.valueOf(it.uppercase())
                } catch (e: IllegalArgumentException) {
                    // Only a field already typed `TIME` reports the bad name, with the argument
                    // prefixed "date_". If `type` is called after `timeframes`, unknown names are
                    // dropped silently.
                    if (this.type == LookmlFieldType.TIME) {
                        errorCollector.addIssueFromTemplate(LookmlErrorTemplate.UNKNOWN_FIELD_TYPE, templatedStringArgs = listOf("date_$it"))
                    }
                    null
                }
            }
        }
    }
}
