/*
 * Models one field declared in a LookML view as an immutable data class that serves both the
 * FieldFromView and DrillableField interfaces. The constructor takes the values as declared, and
 * the class body derives what the interfaces expose: a qualified order-by name, the full
 * required-field list, and label and description text wrapped so Liquid can render it later
 * against a given field. The label, comma formatting and cross-view reference check are lazy, so
 * each is computed once on first read and then cached. Only constructor parameters take part in
 * the generated equals, hashCode and copy, so two fields that differ only in derived values still
 * compare equal.
 */
package com.valdavio.aragonite.model

import com.valdavio.aragonite.interfaces.DrillableField
import com.valdavio.aragonite.interfaces.Field
import com.valdavio.aragonite.interfaces.FieldFromView
import com.valdavio.aragonite.interfaces.LocalizableString
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.MapLayer
import com.valdavio.lookml_common.LookmlFieldType
import com.valdavio.lookml_common.LookmlObjectTypes

// A field declared in a LookML view, with its labels, ordering and lazily computed values.
data class LookmlField @JvmOverloads constructor(override val name: String,
                                                              val localName: String,
                                                              override val type: LookmlFieldType,
                                                              override val viewName: String,
                                                              override val declaredSql: String,
                                                              private val labelShortRaw: LocalizableString,
                                                              private val viewLabelRaw: LocalizableString? = null,
                                                              private val viewLabelSpecifiedOnField: Boolean = false,
                                                              private val groupLabelRaw: LocalizableString? = null,
                                                              private val groupItemLabelRaw: LocalizableString? = null,
                                                              private val descriptionRaw: LocalizableString? = null,
                                                              val labelFromParameter: String? = null,
                                                              val defaultValue: String? = null,
                                                              override val isMeasure: Boolean = false,
                                                              override val isFilter: Boolean = false,
                                                              override val isParameter: Boolean = false,
                                                              override val hidden: Boolean = false,
                                                              val aliases: List<String>? = null,
                                                              private val orderByFieldOriginalName: String? = null,
                                                              val datatype: LookmlObjectTypes.DataType? = null,
                                                              val primaryKey: Boolean = false,
                                                              val convertTz: Boolean = true,
                                                              val sqlCases: SqlCase? = null,
                                                              val tierStyle: String? = null,
                                                              val tiers: List<Number>? = null,
                                                              val definitionErrors: LookmlErrorCollector.UpstreamLookmlErrors,
                                                              val fileAndLineNum: LookmlErrorCollector.FileAndLineNumber,
                                                              private val precision: Long = 6L,
                                                              val dimGroupName: String? = null,
                                                              val filters: Map<String, String>? = null,
                                                              val filterExpression: String? = null,
                                                              val allowedValues: List<Field.AllowedValue>? = null,
                                                              val html: String? = null,
                                                              val sqlDistinctKey: String? = null,
                                                              val lexpExpression: String? = null,
                                                              private val requiredFieldsDeclared: List<String>? = null,
                                                              val lookmlOrderIdx: Double? = null,
                                                              private val approximate: Boolean = false,
                                                              val links: List<Link> = emptyList(),
                                                              val requiredAccessGrants: List<String>? = null,
                                                              val totalingDirection: TotalingDirection? = null,
                                                              override val tags: List<String>? = null,
                                                              override val listField: String? = null,
                                                              val mapLayer: MapLayer? = null,
                                                              private val internallyCreatedFieldLocal: String? = null,
                                                              val internallyCreatedFor: String? = null,
                                                              val percentile: Double? = null,
                                                              val skipDrillFilter: Boolean = false,
                                                              private val valueFormatSpecified: String? = null,
                                                              val strictValueFormat: Boolean = false,
                                                              val suggestExplore: String? = null,
                                                              val suggestDimension: String? = null,
                                                              val sqlLatitude: String? = null,
                                                              val sqlLongitude: String? = null,
                                                              private val startLocationFieldDeclared: String? = null,
                                                              private val endLocationFieldDeclared: String? = null,
                                                              val units: LookmlObjectTypes.DistanceUnits? = null,
                                                              override val caseSensitive: Boolean? = null,
                                                              override val canFilter: Boolean = true,
                                                              private val suggestable: Boolean = true,
                                                              private val bypassSuggestRestrictions: Boolean = false,
                                                              val suggestPersistFor: Int? = null,
                                                              private val fullSuggestions: Boolean? = null,
                                                              private val suggestionsInLookml: List<String>? = null,
                                                              private val drillFieldsInLookml: List<String>? = null,
                                                              val sqlExactlyAsDeclaredInLookml: String? = declaredSql
) : FieldFromView, DrillableField {

    // Null when no order-by field was declared; otherwise the declared name is qualified against
    // this field's own viewName through LookmlExplore.qualifiedName, and the required-field list
    // below appends the result.
    override val orderByField: String? = orderByFieldOriginalName?.let { LookmlExplore.qualifiedName(it, viewName) }

    // The order-by field is always required alongside the declared required fields
    override val requiredFields: List<String>? = if (orderByField != null) (requiredFieldsDeclared ?: emptyList()) + orderByField else requiredFieldsDeclared


    // Each optional raw string stays null when absent; otherwise it is wrapped unrendered, so
    // Liquid in it is rendered only when a caller renders it against a field.
    override val description = descriptionRaw?.let { LiquidLocalizableString(it) }
    override val groupItemLabel = groupItemLabelRaw?.let { LiquidLocalizableString(it) }
    override val groupLabel = groupLabelRaw?.let { LiquidLocalizableString(it) }
    // Never null: when no view label was given, the label comes from titleizeWithLocalizability
    // applied to viewName.
    override val viewLabel = LiquidLocalizableString(viewLabelRaw ?: titleizeWithLocalizability(viewName))
    // The short label is required by the constructor, so it is wrapped directly with no null
    // check.
    override val labelShort = LiquidLocalizableString(labelShortRaw)

    // True only when valueFormat is null and defaultFormattingHasCommas accepts this field, so any
    // value format turns commas off. The lazy delegate defers both calls until first read, after
    // every constructor-derived property has been set.
    override val formatUsingCommas: Boolean by lazy { valueFormat == null && defaultFormattingHasCommas(this) }
    // Computed once by buildLabel on first read and cached; later reads return the same object.
    override val label by lazy { buildLabel() }
    // Cached result of calculateRefsAnotherView, evaluated only the first time this private
    // property is read.
    private val refsAnotherView by lazy { calculateRefsAnotherView() }

    // The two axes a totaling setting can name, held in the optional totalingDirection parameter.
    enum class TotalingDirection { ROW, COLUMN }

    // One labelled case with its optional expression; the field's sqlCases parameter holds at most
    // one such value.
    data class SqlCase(val label: LocalizableString, val expression: String?)

    // Holds an unrendered label and URL; the same Link can be rendered for different fields
    // through render.
    data class Link(private val labelRaw: LocalizableString, private val url: String, val icon_url: String) {
        /**
         * Wrapped once at construction, so render can reuse it for every field it is rendered
         * against.
         */
        val label = LiquidLocalizableString(labelRaw)
        /**
         * Returns a new Link instead of changing this one: the label rendered for the field is
         * wrapped in a CompiledString, the url goes through Liquid.renderDerivativeSql for the
         * same field, and icon_url is copied unchanged. The new Link wraps its already rendered
         * label again in its own label property.
         */
        fun render(field: LookmlField) = LookmlField.Link(CompiledString(label.render(field)), Liquid.renderDerivativeSql(field, url), icon_url)
    }

    // Not bound to any field instance; the field to render against is supplied when rendering.
    class LiquidLocalizableString(private val localizableString: LocalizableString) : LiquidRenderableString, LocalizableString {
        /**
         * Makes no translation lookup: the state always reports the wrapped string's
         * compiledString as Untranslated.
         */
        override fun getState(): LocalizableString.TranslationState = LocalizableString.TranslationState.Untranslated(localizableString.compiledString)
    }

    // Kept in the companion so the default view label can be built from a view name alone, without
    // a field instance.
    companion object {
        /**
         * Builds a CompiledString from a template that embeds viewName, and maps the key "view."
         * to viewName parsed as a Liquid syntax tree, so the view name can be localized when the
         * string is rendered.
         */
        fun titleizeWithLocalizability(viewName: String) =
                CompiledString(
                        """{[[ "view." })}$viewName{{ view."]}""",
                        magicAbstractSyntaxTrees = mapOf("view." to viewName.asLiquidSyntaxTree())
                )
    }
}
