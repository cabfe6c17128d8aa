package com.valdavio.aragonite.model

import com.valdavio.aragonite.interfaces.DrillableField
import com.valdavio.aragonite.interfaces.Field
import com.valdavio.aragonite.interfaces.FieldFromView
import com.valdavio.aragonite.interfaces.LocalizableString
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.MapLayer
import com.valdavio.lookml_common.LookmlFieldType
import com.valdavio.lookml_common.LookmlObjectTypes

/**
 * Because this is a data class, equals, hashCode and copy cover every constructor property,
 * private ones included, so two fields with the same name but different fileAndLineNum or
 * definitionErrors are unequal. List properties compare element by element with each element's own
 * equals, so tiers holding the Int 1 does not equal tiers holding the Long 1. A null list and an
 * empty list are also unequal.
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

    // The declaration order sets ordinal, compareTo and the order of entries, so ROW sorts before
    // COLUMN, and reordering the constants changes all three. A field with no direction keeps
    // totalingDirection as null rather than taking either constant.
    enum class TotalingDirection {
        ROW,
        COLUMN
    }
}
