/*
 * Rule config for NormalizeAggOnProjRule: the usual RelRule.Config plus a NormalizeSettings value
 * that carries the date-to-string switch, the dialect and the Lookery-date switch.
 */
package com.valdavio.algebra.plan

import com.valdavio.dialects.HTDialect
import org.apache.calcite.plan.RelRule

/**
 * Config for NormalizeAggOnProjRule: the standard rule config plus the normalizing settings.
 */
interface NormalizeConfig : RelRule.Config {
    fun normalizeSettings(): NormalizeSettings

    data class NormalizeSettings(
        val transformDateSelectsToStrings: Boolean,
        val htDialect: HTDialect,
        val convertLookeryDates: Boolean,
    )
}
