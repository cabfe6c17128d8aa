/*
 * Resolves Liquid variable keys for one active field, drawing on the current row, the field's SQL,
 * its selection and filter state, or its parameter value. Row-based keys read the cell named after
 * the base field and give an empty string when there is no row. Selection keys also flag the
 * context as having context-dependent Liquid.
 */
package com.valdavio.aragonite.prepare

import com.valdavio.aragonite.interfaces.LiquidHandler
import com.valdavio.aragonite.model.LookmlErrorTemplate
import com.valdavio.aragonite.model.LookmlField
import kotlin.Lazy

internal class LiquidFieldLookup(
    private val context: LookmlLiquidRenderer.QueryLiquidContext,
    private val activeField: ActiveField,
    private val viewFallback: Lazy<Map<String, Any?>?>,
) : (String) -> Any? {
    override fun invoke(key: String): Any? = when (key) {
        "_rendered_value" -> context.row?.get(activeField.baseField.name)?.getRenderedValue() ?: ""
        "_value" -> {
            val row = context.row
            // With no row the result is an empty string, but a row that lacks this field gives
            // null.
            if (row != null) row.get(activeField.baseField.name)?.getValue() else ""
        }
        "_filterable_value" -> {
            val row = context.row
            if (row != null) {
                val type = activeField.baseField.type
                val value = row.get(activeField.baseField.name)?.getValue()?.toString()
                // The field type turns the raw value's string form, which may be null, into filter
                // syntax.
                type.filterStringForValue(value)
            } else {
                ""
            }
        }

        "_link" -> {
            val row = context.row
            if (row != null) row.get(activeField.baseField.name)?.link(context.liquidMap) else ""
        }
        "_linked_value" -> {
            val row = context.row
            if (row != null) row.get(activeField.baseField.name)?.linkedValue(context.liquidMap) else ""
        }
        "_sql" -> activeField.finalRenderedSqlForContext(context.totalsContext)
        "_in_query", "_is_selected" -> {
            val explore = context.renderer.explore

            // The issue is only recorded, and the lookup still answers with the selection state
            // below.
            if (context.renderer.queryParams.total &&
                explore.model.htDialect.supportsDerivedTablesStyle() == "explicit" &&
                context.renderType == LiquidHandler.LiquidRenderType.DERIVED_TABLE
            ) {
                context.renderer.errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.TOTALS_TURNED_OFF_CANNOT_RENDER_SEPARATELY_IN_DERIVED_TABLE,
                    templateArgs = listOf(explore.model.htDialect.label)
                )
            }
            context.setSawContextDependentLiquid(true)
            if (key == "_is_selected") {
                activeField.isSelected(context.totalsContext)
            } else {
                // So "_in_query" is true for a field that is only filtered, while "_is_selected"
                // is not.
                activeField.isFiltered || activeField.isSelected(context.totalsContext)
            }
        }
        "_is_filtered" -> activeField.isFiltered

        "_label" -> activeField.label
        "_name" -> activeField.baseField.name
        "_parameter_value" -> {
            val field = activeField.baseField as? LookmlField

            // A LookmlField that is not a parameter records an error instead of reading a value,
            // and other field kinds go straight to getAsParameter.
            if (field != null && !field.isParameter) {
                context.renderer.errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.PARAMETER_FIELD_MUST_BE_A_PARAMETER,
                    context.fileAndLineNum,
                    listOf(activeField.baseField.name)
                )
            } else {
                activeField.getAsParameter()
            }
        }

        else -> {
            // Unknown keys are resolved against the view-level fallback map, if any
            val fallback = viewFallback.value
            // The fallback map is computed on the first unknown key only, and without one an empty
            // string is returned.
            if (fallback != null) fallback[key] else ""
        }
    }
}
