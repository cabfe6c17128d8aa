/*
 * An immutable data model for one LookML field as declared in a view, exposed through the
 * FieldFromView and DrillableField interfaces. The constructor carries the declared SQL, labels,
 * suggestion settings, drill fields and error location, and three nested types give structure to
 * some of those values. The class holds data only, so any behaviour comes from whatever reads
 * these properties.
 */
package com.valdavio.aragonite.model

import com.valdavio.aragonite.interfaces.DrillableField
import com.valdavio.aragonite.interfaces.FieldFromView
import com.valdavio.aragonite.interfaces.LocalizableString
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.MapLayer
import com.valdavio.lookml_common.LookmlFieldType
import com.valdavio.lookml_common.LookmlObjectTypes

/**
 * Being a data class, equals, hashCode and copy cover every constructor property, including the
 * private raw localizable strings and the lists and maps. So two fields are equal only when all of
 * these match. A copy that changes one value keeps every other property as it was.
 */
data class LookmlField(
    override val name: String?,
    override val localName: String,
    override val type: LookmlFieldType?,

    val viewName: String,
    val declaredSql: String,
    private val labelShortRaw: LocalizableString,
    private val viewLabelRaw: LocalizableString,
    val viewLabelSpecifiedOnField: Boolean,
    private val groupLabelRaw: LocalizableString,
    private val groupItemLabelRaw: LocalizableString,
    private val descriptionRaw: LocalizableString,
    val labelFromParameter: String?,
    val defaultValue: String?,
    val isMeasure: Boolean,
    val isFilter: Boolean,
    val isParameter: Boolean,
    val hidden: Boolean,
    override val aliases: List<String>?,
    val orderByFieldOriginalName: String,
    val datatype: LookmlObjectTypes.DataType?,
    val primaryKey: Boolean,
    val convertTz: Boolean,
    val sqlCases: SqlCase?,
    val tierStyle: String?,
    val tiers: List<Number>?,
    override val definitionErrors: LookmlErrorCollector.UpstreamLookmlErrors?,
    val fileAndLineNum: LookmlErrorCollector.FileAndLineNumber?,
    val precision: Long,
    val dimGroupName: String?,
    val filters: Map<String, String>?,
    val filterExpression: String?,
    val allowedValues: List<Field.AllowedValue>?,
    val html: String?,
    override val sqlDistinctKey: String?,
    val lexpExpression: String?,
    val requiredFieldsDeclared: List<String>,
    val lookmlOrderIdx: Double?,
    val approximate: Boolean,
    val links: List<Link>,
    val requiredAccessGrants: List<String>?,
    val totalingDirection: TotalingDirection?,
    val tags: List<String>?,
    val listField: String?,

    val mapLayer: MapLayer?,

    val internallyCreatedFieldLocal: String,
    override val internallyCreatedFor: String?,
    val percentile: Double?,
    val skipDrillFilter: Boolean,
    val valueFormatSpecified: String,
    val strictValueFormat: Boolean,
    val suggestExplore: String?,
    val suggestDimension: String?,
    val sqlLatitude: String?,
    val sqlLongitude: String?,
    override val startLocationFieldDeclared: String,
    override val endLocationFieldDeclared: String,
    val units: LookmlObjectTypes.DistanceUnits?,
    val caseSensitive: Boolean?,
    val canFilter: Boolean,

    val suggestable: Boolean,
    val bypassSuggestRestrictions: Boolean,
    val suggestPersistFor: Int?,
    val fullSuggestions: Boolean?,
    override val suggestionsInLookml: List<String>,
    val drillFieldsInLookml: List<String>,
    val sqlExactlyAsDeclaredInLookml: String?,

    ) : FieldFromView, DrillableField {

    // The case text is a required String, while format and formatFromDatatype may be null.
    // htmlDeclared cannot be null, so htmlSpecified is the only property here that can record
    // whether HTML was given.
    data class SqlCase(
        val case: String,
        val format: LookmlObjectTypes.CustomFormat?,
        val formatFromDatatype: LookmlObjectTypes.ValueFormatName?,
        val htmlSpecified: Boolean,
        val htmlDeclared: String,
    )

    // label and url must always be present, while icon is nullable and can be left out.
    data class Link(
        val label: String,
        val url: String,
        val icon: String?
    )

    // The field's totalingDirection property is nullable, so a field may hold either value or
    // neither.
    enum class TotalingDirection {
        ROW, COLUMN
    }
}
