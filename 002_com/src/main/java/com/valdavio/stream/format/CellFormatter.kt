/*
 * Turns result-set cells into display text and picks a formatter for each LookML field type.
 * Implementations only supply getNullableFormattedValue; getFormattedValue wraps it, and
 * getJsonFormattedValue defaults to the cell's raw string. formatterForFieldType maps date and
 * duration types to singleton formatters and location types to a binned or unbinned location
 * formatter. Tier types use precomputed tier formats when they are present. Every other type gets
 * a number or string formatter, driven by valueFormatMetadata when it is given.
 */
package com.valdavio.stream.format

import com.valdavio.lookml_common.LookmlFieldBaseType
import com.valdavio.lookml_common.LookmlFieldType
import com.valdavio.stream.format.value.NumberValueFormatter
import com.valdavio.stream.format.value.StringValueFormatter
import com.valdavio.stream.format.value.TierValueFormatter
import com.valdavio.stream.format.value.ValueFormatMetadata
import com.valdavio.stream.resultset.ResultSetCell

interface CellFormatter {
    /**
     * A null formatted value becomes an empty string, so display callers always get text.
     */
    fun getFormattedValue(cell: ResultSetCell): String {
        return getNullableFormattedValue(cell) ?: ""
    }

    fun getNullableFormattedValue(cell: ResultSetCell): String?

    fun getJsonFormattedValue(cell: ResultSetCell): String? {
        // By default, JSON output skips display formatting and returns the cell's raw string.
        return cell.string
    }

    /**
     * Null unless an implementation overrides it.
     */
    val format: String?
        get() = null

    companion object {
        fun formatterForFieldType(
            lookmlFieldType: LookmlFieldType,
            valueFormatMetadata: ValueFormatMetadata? = null,
            binLevel: Int? = null
        ): CellFormatter {
            return when (lookmlFieldType) {
                LookmlFieldType.DATE_QUARTER -> DateQuarterFormatter
                LookmlFieldType.DATE_FISCAL_YEAR -> DateFiscalYearFormatter
                LookmlFieldType.DATE_FISCAL_QUARTER -> DateFiscalQuarterFormatter

                LookmlFieldType.DURATION_YEAR -> DateYearDurationFormatter
                LookmlFieldType.DURATION_QUARTER -> DateQuarterDurationFormatter
                LookmlFieldType.DURATION_MONTH -> DateMonthDurationFormatter
                LookmlFieldType.DURATION_WEEK -> DateWeekDurationFormatter
                LookmlFieldType.DURATION_DAY -> DateDayDurationFormatter
                LookmlFieldType.DURATION_HOUR -> DateHourDurationFormatter
                LookmlFieldType.DURATION_MINUTE -> DateMinuteDurationFormatter
                LookmlFieldType.DURATION_SECOND -> DateSecondDurationFormatter

                LookmlFieldType.LOCATION -> {
                    // A bin level selects tile-coordinate output; without one, latitude/longitude
                    // pairs pass through unchanged.
                    if (binLevel != null) {
                        TileCoordinatesLocationFormatter(binLevel)
                    } else {
                        LatitudeLongitudeLocationFormatter
                    }
                }

                // Both the metadata and its tierPrecomputedFormats must be non-null; otherwise
                // tiers fall back to the plain string formatter and ignore any other metadata.
                LookmlFieldType.TIER -> valueFormatMetadata?.tierPrecomputedFormats?.let {
                    TierValueFormatter(it)
                } ?: StringFormatter

                else -> {
                    // Remaining types split on base type; passing metadata switches from the plain
                    // singleton to the metadata-driven formatter.
                    if (lookmlFieldType.baseType == LookmlFieldBaseType.NUMBER) {
                        if (valueFormatMetadata != null) {
                            NumberValueFormatter(valueFormatMetadata)
                        } else {
                            NumberFormatter
                        }
                    } else {
                        if (valueFormatMetadata != null) {
                            StringValueFormatter(valueFormatMetadata)
                        } else {
                            StringFormatter
                        }
                    }
                }
            }
        }
    }
}
