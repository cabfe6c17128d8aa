/*
 * Wraps one Aragonite field, either from LookML or dynamic, together with its explore, query
 * parameters and user attributes, and turns raw result values into plain text, HTML, JSON values
 * and sort keys. Most derived pieces (field metadata, cell formatters, link metadata, drill paths,
 * the HTML Liquid renderer) are lazy properties, built on first use and then reused for the
 * adapter's lifetime. Related fields such as listed fields, order-by fields, filter targets and
 * row columns are resolved through getField. getField caches adapters in the caller-supplied
 * fieldBag and hands that same map to every adapter it creates. renderHtml is the main entry
 * point: it splits list values, applies and sanitizes the field's HTML Liquid template, or wraps
 * the text in a drill link.
 */
package com.valdavio.stream.adapter

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.valdavio.aragonite.Aragonite
import com.valdavio.aragonite.interfaces.DrillableField
import com.valdavio.aragonite.interfaces.Explore
import com.valdavio.aragonite.interfaces.ExtendedQueryParams
import com.valdavio.aragonite.interfaces.Field
import com.valdavio.aragonite.interfaces.LiquidHandler
import com.valdavio.aragonite.interfaces.QueryInternalParameters
import com.valdavio.aragonite.metadata.ExploreMetadataSerializer
import com.valdavio.aragonite.model.LookmlExplore
import com.valdavio.aragonite.model.LookmlField
import com.valdavio.lookml_common.LookmlFieldBaseType
import com.valdavio.lookml_common.LookmlFieldType
import com.valdavio.sanitizer.HTMLSanitizer
import com.valdavio.stream.format.CellFormatter
import com.valdavio.stream.format.ListFormatter
import com.valdavio.stream.format.NumberFormatter
import com.valdavio.stream.format.liquid.DrillFieldMetadata
import com.valdavio.stream.format.liquid.LinkMetadata
import com.valdavio.stream.format.liquid.LiquidCell
import com.valdavio.stream.format.liquid.LiquidFormatter
import com.valdavio.stream.format.liquid.LiquidFormatterFactory
import com.valdavio.stream.format.liquid.LiquidMetadata
import com.valdavio.stream.format.liquid.LiquidRow
import com.valdavio.stream.format.liquid.LiquidUtils
import com.valdavio.stream.format.value.ValueFormatMetadata
import com.valdavio.stream.resultset.ColumnMetadata
import com.valdavio.stream.resultset.ColumnPivotType
import com.valdavio.stream.resultset.ColumnType
import com.valdavio.stream.resultset.inmemory.InMemoryResultSetCell
import com.valdavio.valueformat.localization.UserFormat
import org.apache.commons.lang3.time.FastDateFormat
import java.util.Date
import java.util.TimeZone

/**
 * This class is used to adapt an Aragonite field to the ResultSet API.
 */
open class AragoniteFieldRuntimeAdapter(
    val aragoniteField: Field,
    private val aragoniteExplore: Explore,
    private val queryParams: ExtendedQueryParams?,
    private val userAttributeMap: Map<String, QueryInternalParameters.UserAttributeInfo>?,
    private val fieldBag: MutableMap<String, AragoniteFieldRuntimeAdapter?>,
    private val exploreMetadataSerializer: ExploreMetadataSerializer? = null,
) {

    /**
     * Resolved on first access. LookML fields use the supplied serializer, or build a new one from
     * the explore, the user attributes (an empty map when there are none) and the query params.
     * Other fields must be dynamic, or the first access throws AssertionError. Because label reads
     * this, and columnMetadata reads label, most rendering paths touch it.
     */
    val metadata: ExploreMetadataSerializer.ExploreFieldMetadata by lazy {
        when (aragoniteField) {
            is LookmlField -> {
                // LookmlField's type is from their LookML
                (exploreMetadataSerializer
                    ?: ExploreMetadataSerializer(
                        aragoniteExplore, userAttributeMap ?: emptyMap(),
                        queryParams
                    ))
                        .exploreField(aragoniteField)
            }
            else -> {
                if (aragoniteField.dynamic) {
                    // Dynamic fields needs to have their data type "calculated"
                    ExploreMetadataSerializer.metadataForDynamicField(aragoniteExplore, aragoniteField)
                } else {
                    throw AssertionError("Unexpected field not dynamic or from LookML")
                }
            }
        }
    }

    private val lkmlType: LookmlFieldType
        get() = aragoniteField.type

    private val userNumberFormat: UserFormat by lazy {
        // With strictValueFormat, a LookML field ignores the user's number_format attribute and
        // uses the default user format.
        if (aragoniteField is LookmlField && aragoniteField.strictValueFormat) {
            UserFormat.DEFAULT_USER_FORMAT
        } else {
            // A missing attribute map, a missing key and a null value all collapse to the same
            // empty input before parsing.
            val userValue =
                userAttributeMap?.get(Companion.NUMBER_FORMAT_USER_ATTRIBUTE_NAME)?.value
                    ?: ""
            UserFormat.fromString(userValue)
        }
    }

    /**
     * Null when this field has no listField or the listed name cannot be resolved.
     */
    val listedFieldTypeName: String?
        get() = listedField?.lkmlType?.lookmlName()

    // Non-dynamic list fields are qualified with this field's view name
    private val listedField by lazy {
        val listField = aragoniteField.listField
        if (listField != null) {
            val listFieldName =
                if (aragoniteField.dynamic) listField
                else LookmlExplore.qualifiedName(listField, aragoniteField.viewName)
            // The listed adapter comes from getField, so it is cached in fieldBag and shared with
            // any other adapter that asks for the same name.
            getField(listFieldName)
        } else {
            null
        }
    }

    /**
     * Used when applyFormatting is true. LIST fields require a resolvable listed field and format
     * each element with that field's formatting formatter. Other types get a type-specific
     * formatter driven by value_format (empty when unset), the user number format, the comma
     * setting and binLevel.
     */
    private val formattingCellFormatter: CellFormatter by lazy {
        if (lkmlType == LookmlFieldType.LIST) {
            ListFormatter(listedField!!.formattingCellFormatter)
        } else {
            val valueFormatMetadata = ValueFormatMetadata(
                aragoniteField.valueFormat ?: "",
                userNumberFormat,
                aragoniteField.formatUsingCommas,
                null
            )
            CellFormatter.formatterForFieldType(
                lkmlType,
                valueFormatMetadata,
                binLevel)
        }
    }

    /**
     * Raw counterpart to formattingCellFormatter: the same type dispatch and binLevel, but no
     * value-format metadata, so neither value_format nor the user number format applies.
     */
    private val nonFormattingCellFormatter: CellFormatter by lazy {
        if (lkmlType == LookmlFieldType.LIST) {
            ListFormatter(listedField!!.nonFormattingCellFormatter)
        } else {
            CellFormatter.formatterForFieldType(
                lkmlType,
                binLevel = binLevel)
        }
    }

    /**
     * A null name gives null. Otherwise the name is looked up in the shared fieldBag. On a miss,
     * it asks the explore (honoring allowExcluded) and then the query's dynamic fields, and wraps
     * any hit in a new adapter that shares this adapter's explore, params, attributes and bag. A
     * null result is stored too, but getOrPut treats a stored null as absent, so unresolved names
     * are looked up again on every call.
     */
    protected fun getField(fieldName: String?, allowExcluded: Boolean = false): AragoniteFieldRuntimeAdapter? {
        return fieldName?.let {
            fieldBag.getOrPut(fieldName) {
                (aragoniteExplore.getField(
                    fieldName, allowExcluded) ?: queryParams?.getDynamicField(fieldName))?.let {
                    AragoniteFieldRuntimeAdapter(it, aragoniteExplore, queryParams, userAttributeMap, fieldBag)
                }
            }
        }
    }

    /**
     * Built once per adapter from the overridable hook, so a subclass override runs at the first
     * formatted TIER render, not at construction.
     */
    private val tierFormatMap: Map<String, String> by lazy {
        calculateTierFormatMap()
    }

    // Display labels for tier values; none by default
    protected open fun calculateTierFormatMap(): Map<String, String> = emptyMap()

    // Render a value as plain text
    fun renderString(value: Any?, applyFormatting: Boolean): String? {
        // With formatting on, TIER strings are mapped through tierFormatMap and stay unchanged
        // when they have no label; non-String tier values give null. All other cases, TIER without
        // formatting included, go to renderStringInternal, which never returns null.
        return when {
            lkmlType == LookmlFieldType.TIER && applyFormatting -> {
                when (value) {
                    is String -> tierFormatMap.getOrDefault(value, value)
                    else -> null
                }
            }
            else -> renderStringInternal(value, applyFormatting)
        }
    }

    /**
     * Neither formatter is built until this first asks for it.
     */
    private fun formatter(applyFormatting: Boolean): CellFormatter {
        return if (applyFormatting) formattingCellFormatter else nonFormattingCellFormatter
    }

    /**
     * A serializer-supplied label wins; the field's raw label is the fallback.
     */
    val label: String
        get() = metadata.label ?: aragoniteField.label.rawValue()

    /**
     * Every cell gets type UNKNOWN and no pivot; the label is the only field-specific part.
     */
    private val columnMetadata: ColumnMetadata by lazy {
        ColumnMetadata(label, ColumnType.UNKNOWN, ColumnPivotType.Unpivoted)
    }

    private fun renderStringInternal(value: Any?, applyFormatting: Boolean,
                                     overrideFormatter: CellFormatter? = null
    ): String =
        when {
            // Special case for date fields to render at day-level in UTC (only! don't apply any user defined formatting!)
            (lkmlType == LookmlFieldType.DATE_DATE || lkmlType == LookmlFieldType.DATE) &&
                    value is Date -> {
                // This branch ignores both applyFormatting and overrideFormatter. Because the zone
                // is fixed to UTC, an instant late in the evening in a zone behind UTC prints as
                // the following UTC day.
                FastDateFormat.getInstance("yyyy-MM-dd", TimeZone.getTimeZone("UTC")).format(
                    value
                )
            }
            else -> {
                // The value is wrapped in a throwaway cell so the ResultSet formatters can be
                // reused; a null formatted result becomes an empty string.
                val cell = InMemoryResultSetCell(value, columnMetadata)

                // An explicit override formatter takes precedence over the applyFormatting choice.
                val formatter = overrideFormatter ?: formatter(applyFormatting)

                formatter.getNullableFormattedValue(cell) ?: ""
            }
        }

    // For rendering tiers, always use a number formatter, NOT the actual
    // tier formatter for the string lookups
    private val tierNumberFormatter: CellFormatter by lazy {
        val valueFormatMetadata =
            ValueFormatMetadata(
                aragoniteField.valueFormat ?: "",
                userNumberFormat,
                aragoniteField.formatUsingCommas,
                null,
            )
        CellFormatter.formatterForFieldType(
            LookmlFieldType.NUMBER,
            valueFormatMetadata,
            binLevel,
        )
    }

    /**
     * Unlike renderString, TIER values are formatted here as numbers rather than looked up as
     * labels. The result is never null despite the nullable return type.
     */
    fun formattedValue(value: Any?): String? {
        return when (lkmlType) {
            LookmlFieldType.TIER -> renderStringInternal(value, true, tierNumberFormatter)
            else -> renderStringInternal(value, true)
        }
    }

    /**
     * Subclasses supply the URI prefix. It is empty by default and is also renderHtml's default
     * pathPrefix and LinkMetadata's base.
     */
    protected open fun baseExploreUri(): String = ""

    /**
     * Drill fields exist only for drillable fields in a LookML explore. A null here leaves
     * detailStr and linkMetadata null, and with no metadata drillPath returns blank.
     */
    protected val drillPathFields: List<String>? by lazy {
        if (aragoniteExplore is LookmlExplore && aragoniteField is DrillableField) {
            aragoniteField.drillFields(aragoniteExplore)
        } else {
            null
        }
    }

    /**
     * For example, explore "orders" with drill fields a and b gives "orders?fields=a,b".
     */
    val detailStr: String? by lazy {
        drillPathFields?.let {
            "${aragoniteExplore.name}?fields=${it.joinToString(separator = ",")}"
        }
    }

    fun renderHtml(
        value: Any?,
        row: Map<String, Any?>,
        rowNum: Int?,
        pivotColumnKey: String? = null,
        isUser: Boolean = true,
        isTotal: Boolean = true,
        pathPrefix: String? = baseExploreUri(),
        applyFormatting: Boolean = true,
        enableMeasureLinks: Boolean = true,
        enableDimensionLinks: Boolean = true,
        overrideUrlForListRendering: String? = null,
    ): String {
        // A null value renders as empty, whatever templates or links the field has.
        if (value == null) {
            return ""
        }

        // A list field that is not already rendering one list entry splits the raw value on
        // |RECORD|, renders each piece with the listed field, and joins the HTML with ", ".
        listedField?.let { listedField ->
            if (overrideUrlForListRendering == null) {
                return value.toString().split("|RECORD|").joinToString(separator = ", ") { listedValue ->
                    // Each list entry links to the list drill path filtered on the listed field's value.
                    val filterValue = java.net.URLEncoder.encode(listedField.lkmlType.filterStringForValue(listedValue), "UTF-8")
                    // For "x|RECORD|y", each entry links to
                    // pathPrefix/model/explore?params&f[listed_name]=encoded value. Passing that
                    // URL as overrideUrlForListRendering makes the recursive call skip this branch
                    // and use the URL as its link.
                    val linkWithParams = "$pathPrefix/$listDrillPath&f[${listedField.aragoniteField.name}]=$filterValue"
                    listedField.renderHtml(listedValue,
                        row, rowNum, pivotColumnKey, isUser, isTotal, pathPrefix, applyFormatting,
                        overrideUrlForListRendering = linkWithParams)
                }
            }
        }

        // This one text form feeds both the Liquid template and the plain or linked output.
        val renderedValue = renderStringInternal(value, applyFormatting)

        // The Liquid template receives the URL-encoded text, while the raw value goes in
        // separately as runtime context.
        val encodedValue = java.net.URLEncoder.encode(renderedValue, "UTF-8")
        val htmlRenderer = htmlLiquidRenderer
        val linkMetadata = linkMetadata
        return when {
            // An HTML template takes priority over links. Its output is always passed through the
            // shared sanitizer, and a null render becomes empty.
            aragoniteField.html != null &&
                    htmlRenderer != null ->
                renderLiquid(
                    htmlRenderer, encodedValue, value, row, pivotColumnKey,
                    isTotal)?.let {
                    htmlSanitizer.sanitize(it)
                } ?: ""
            (overrideUrlForListRendering != null ||
                    linkMetadata != null) && isUser -> {
                // Links need either a list-entry URL or link metadata, and isUser. Because &&
                // binds tighter than ||, measures obey enableMeasureLinks and dimensions obey
                // enableDimensionLinks; when the relevant flag is off, the link is blank.
                val link = when {
                    aragoniteField.isMeasure && enableMeasureLinks || !aragoniteField.isMeasure && enableDimensionLinks -> {
                        // A list-entry URL wins over the computed drill path.
                        overrideUrlForListRendering ?: drillPath(row, pivotColumnKey, isUser, isTotal)
                    }
                    else -> {
                        ""
                    }
                }
                // drillPath can return blank, for example for LIST fields or without metadata, and
                // then the plain text is returned unlinked.
                if (link.isNotBlank()) {
                    // Add our linked value HTML
                    LiquidUtils.getLinkedValue(link, renderedValue)
                } else {
                    renderedValue
                }
            }
            else -> renderedValue
        }
    }

    // Model/explore path with the current query's URL parameters
    private val listDrillPath by lazy {
        // Without query params, the path ends in "?fields=", for example "model/explore?fields=".
        val baseParams =
            queryParams?.let {
                Aragonite.queryParamsToUrlParams(it)
            } ?: "fields="
        "${aragoniteExplore.model.name}/${aragoniteExplore.name}?$baseParams"
    }

    /**
     * Generate a regular drill path for a row.
     * @param row a map of field names and their values, assuming all values are themselves row values.
     * @param pivotColumnKey If present, an outer map key will be a pivot,
     *                       and the inner map will be keyed by measure & keyed by values.
     * @return String drill path or blank if there is no linkMetadata for this field.
     */
    protected fun drillPath(
        row: Map<String, Any?>,
        pivotColumnKey: String? = null,
        isUser: Boolean = true,
        isTotal: Boolean = true
    ): String {
        return when {
            // The first matching branch wins. Missing link data or a non-user request gives blank,
            // and LIST fields never drill. Measures build a full link from the row through
            // LinkMetadata, with a blank pivot key when unpivoted. Dimensions get the "#drillmenu"
            // anchor.
            linkMetadata == null || detailStr == null || !isUser -> "" // If there is no link, no link.
            lkmlType == LookmlFieldType.LIST -> {
                ""
            }
            aragoniteField.isMeasure -> {
                linkMetadata?.generateLink(
                    liquidRowFromMapRow(row, pivotColumnKey), pivotColumnKey ?: "", isTotal
                ) ?: ""
            }
            else -> {
                "#drillmenu"
            }
        }
    }

    /**
     * Wraps the already rendered text in a cell. Only a LiquidFormatter gets the raw value, the
     * row, the pivot key and the total flag as runtime context, set just before formatting so it
     * matches this call; other formatter types only format the cell.
     */
    fun renderLiquid(
        liquidRenderer: CellFormatter,
        renderedValue: String?,
        value: Any?,
        row: Map<String, Any?>,
        pivotColumnKey: String?,
        isTotal: Boolean,
    ): String? {
        val cell = InMemoryResultSetCell(renderedValue, columnMetadata)
        val liquidRow = liquidRowFromMapRow(row, pivotColumnKey)
        (liquidRenderer as? LiquidFormatter)?.setRuntimeContext(value, liquidRow, pivotColumnKey, isTotal)
        return liquidRenderer.getNullableFormattedValue(cell)
    }

    /**
     * Measures get no static link; dimensions get the same "#drillmenu" anchor that drillPath
     * returns for them.
     */
    private val staticDrillLink
        get() = if (aragoniteField.isMeasure) {
            null
        } else {
            "#drillmenu"
        }

    /**
     * Each row key that resolves to a field becomes a base node carrying the value plus that
     * field's link metadata, column metadata, formatting formatter and static link; keys that do
     * not resolve are dropped.
     */
    protected open fun liquidRowFromMapRow(row: Map<String, Any?>, pivotColumnKey: String?): LiquidRow {
        val builder = LiquidRow.builder()
        for (entry in row) {
            getField(entry.key)?.let {
                val liquidCell = LiquidCell(it.aragoniteField.name, entry.value, it.linkMetadata, it.columnMetadata, it.formattingCellFormatter, it.staticDrillLink)
                builder.addBaseNode(entry.key, liquidCell)
            }
        }

        // With a pivot key, row[pivotKey] must be a map of field names to values, whose entries
        // are added after the top-level ones. If it is not a map, nothing more is added.
        pivotColumnKey?.let { pColumnKey ->
            val pivotColumnValue = row[pColumnKey] as? Map<*, *>
            pivotColumnValue?.let { outerPivotVal ->
                for (entry in outerPivotVal) {
                    // A non-String key gives a null name, which getField turns into null, so the
                    // entry is skipped.
                    getField(entry.key as? String)?.let {
                        val liquidCell = LiquidCell(it.aragoniteField.name, entry.value, it.linkMetadata, it.columnMetadata, it.formattingCellFormatter, it.staticDrillLink)
                        builder.addBaseNode(entry.key.toString(), liquidCell)
                    }
                }
            }
        }

        return builder.build()
    }

    /**
     * Only LOCATION fields carry a bin level, read from the query filter named after the field
     * plus "_bin_level". For example, "geo_bin_level" = "3" gives 3, and a non-integer value gives
     * null.
     */
    protected val binLevel: Int? by lazy {
        if (lkmlType != LookmlFieldType.LOCATION) {
            // Level isn't important if this isn't a location
            null
        } else {
            // For location fields, check if we have a filter
            queryParams?.filters?.get(aragoniteField.name + "_bin_level")?.toIntOrNull()
        }
    }

    /**
     * Falls back to the shared empty params when the query has none.
     */
    protected val measureDrillPathFields: List<Field> by lazy {
        LookmlExplore.measureDrillPathFields(aragoniteExplore, queryParams ?: emptyParams)
    }

    /**
     * Built only when detailStr exists. Each measure drill-path field becomes an entry with its
     * type (STRING when unresolvable), whether it is selected or pivoted in the query, and its
     * URL-encoded current filter value. The field's own filters are added too, each qualified with
     * the field's view name and carrying its encoded filter value.
     */
    private val linkMetadata: LinkMetadata? by lazy {
        detailStr?.let {
            val fieldsInQuery = queryParams?.fields?.toSet() ?: emptySet()
            val pivotsInQuery = queryParams?.pivots?.toSet() ?: emptySet()

            val filterDrillFields = aragoniteField.filters?.map { (filteredField, filteredValue) ->
                val qualifiedName = LookmlExplore.qualifiedName(filteredField, aragoniteField.viewName)
                val type = getField(qualifiedName)?.lkmlType ?: LookmlFieldType.STRING
                DrillFieldMetadata(qualifiedName, type, fieldsInQuery.contains(qualifiedName), pivotsInQuery.contains(qualifiedName),
                    java.net.URLEncoder.encode(filteredValue, "UTF-8")
                )
            } ?: emptyList()
            val measureDrillFields = measureDrillPathFields.map {
                val name = it.name
                val type = getField(name)?.lkmlType ?: LookmlFieldType.STRING
                DrillFieldMetadata(name, type, fieldsInQuery.contains(name), pivotsInQuery.contains(name),
                    java.net.URLEncoder.encode(queryParams?.filters?.get(name) ?: "", "UTF-8")
                )
            }

            // Measure drill fields come first, then the field's own filters.
            val drillFields = measureDrillFields + filterDrillFields

            // The dynamic-fields JSON is parsed as a list. Map entries without table_calculation
            // are kept unchanged; table calculations are copied with is_disabled set to true;
            // non-map entries are dropped. The result is serialized back to JSON.
            val dynamicFieldsString =
                queryParams?.dynamicFields?.let { dynamicFieldListJson ->
                    (jacksonObjectMapper().readValue(
                        dynamicFieldListJson,
                        List::class.java) as List<*>)
                        .mapNotNull { field ->
                            // Table calculations are marked as disabled.
                            (field as? Map<String, Any?>)?.takeIf {
                                it["table_calculation"] == null
                            } ?: ((field as? Map<String, Any?>)?.plus("is_disabled" to true))
                        }
                }?.let {
                    jacksonObjectMapper().writeValueAsString(it)
                }

            // Filter expressions from both the query and the field are passed, with nulls omitted,
            // and the drill row limit is fixed at DEFAULT_DRILL_LIMIT.
            LinkMetadata(
                baseExploreUri(),
                aragoniteExplore.model.name,
                it,
                queryParams?.queryTimezone,
                Companion.DEFAULT_DRILL_LIMIT,
                drillFields,
                dynamicFieldsString,
                listOfNotNull(
                    queryParams?.filterExpression,
                    aragoniteField.filterExpression
                )
            )
        }
    }

    /**
     * Only fields with an html template get a renderer, and renderHtml checks both html and this
     * renderer.
     */
    private val htmlLiquidRenderer: CellFormatter? by lazy {
        aragoniteField.html?.let {
            liquidFormatter(it)
        }
    }

    fun liquidFormatter(liquidStr: String, renderType: LiquidHandler.LiquidRenderType = LiquidHandler.LiquidRenderType.HTML): CellFormatter {
        // Every internal parameter is delegated to the defaults except userAttributeMap, which
        // comes from this adapter and is empty when there is none.
        val internalParams = object : QueryInternalParameters by Aragonite.defaultInternalParameters {
                override val userAttributeMap: Map<String, QueryInternalParameters.UserAttributeInfo>
                    get() = this@AragoniteFieldRuntimeAdapter.userAttributeMap ?: emptyMap()
            }
        // Building a Liquid formatter forces linkMetadata, staticDrillLink and
        // formattingCellFormatter, because they are passed in here.
        return LiquidFormatterFactory.create(
            liquidMetadata = LiquidMetadata(
                html = liquidStr,
                viewName = aragoniteField.viewName ?: "",
                model = aragoniteExplore.model,
                exploreName = aragoniteExplore.name,
                fieldName = aragoniteField.name,
                linkMetadata = linkMetadata,
                queryParams = queryParams?.asMap() ?: emptyMap(),
                internalParams = internalParams,
                staticLink = staticDrillLink
            ),
            renderFormatter = formattingCellFormatter,
            lookmlFieldType = lkmlType,
            renderType = renderType
        )
    }

    /**
     * A null value stays null. LIST values split on |RECORD| into a list of the listed field's
     * JSON values. String base types become their toString, and number base types are truncated
     * through NumberFormatter. Anything else passes through unchanged.
     */
    fun valueForJson(value: Any?): Any? {
        return when (value) {
            null -> null
            else -> {
                when {
                    lkmlType == LookmlFieldType.LIST -> {
                        value.toString().split("|RECORD|").map { listedValue ->
                            listedField!!.valueForJson(listedValue)
                        }
                    }
                    lkmlType.baseType == LookmlFieldBaseType.STRING -> value.toString()
                    lkmlType.baseType == LookmlFieldBaseType.NUMBER ->
                        NumberFormatter.getTruncatedValue(value)
                    else -> value
                }
            }
        }
    }

    /**
     * With an order-by field, the sort key is that field's value from the row, taken from the
     * pivot map when it is a pivoted measure. The lookup recurses, so a chain of order-by fields
     * is followed to its end. For example, a month-name dimension ordered by a month number sorts
     * by the number; with no order-by field, the JSON value itself is the key.
     */
    fun sortValueForJson(value: Any?, row: Map<String, Any?>, pivotColumnKey: String?): Any? {
        getField(aragoniteField.orderByField)?.let { orderByField ->
            val valueForJson =
                if (orderByField.aragoniteField.isMeasure && pivotColumnKey != null) {
                    (row[pivotColumnKey] as? Map<String?, Any?>)?.get(orderByField.aragoniteField.name)
                } else {
                    row[orderByField.aragoniteField.name]
                }

            return orderByField.sortValueForJson(valueForJson, row, pivotColumnKey)
        }

        return valueForJson(value)
    }

    /**
     * Shared constants and one HTMLSanitizer instance, used by every adapter.
     */
    companion object {
        const val DEFAULT_DRILL_LIMIT = 500
        /**
         * Fallback params for measureDrillPathFields when the query has none.
         */
        val emptyParams = Aragonite.QueryParamsFromRaw(emptyMap())
        val htmlSanitizer = HTMLSanitizer(true)
        const val NUMBER_FORMAT_USER_ATTRIBUTE_NAME = "number_format"
    }
}
