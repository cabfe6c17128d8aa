/*
 * Describes one LookML field as an immutable value and builds such fields through a nested
 * Builder. The Builder gathers settings through its mutable properties and fluent setters, then
 * expands a dimension group into several fields: one per timeframe for time groups, or one per
 * interval for duration groups. Each expansion reads the shared builder state (localName, sql,
 * aliases, labels), reports problems to the builder's own error collector, and works out a name,
 * aliases and labels for each member. It then passes them to makeField and flattens the lists that
 * come back. name() must be called before either expansion runs, or it throws AssertionError.
 */
package com.valdavio.aragonite.model

import com.valdavio.aragonite.interfaces.DrillableField
import com.valdavio.aragonite.interfaces.FieldFromView
import com.valdavio.aragonite.interfaces.LocalizableString
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.dialects.HTDialect
import com.valdavio.lookml_common.Interval
import com.valdavio.lookml_common.LookmlFieldType
import com.valdavio.lookml_common.LookmlObjectTypes
import com.valdavio.lookml_common.LookmlUtils
import com.valdavio.lookml_common.TimeFrame

@Suppress("KotlinNothingValueException")
internal class LookmlField private constructor(
    val name: String,
    private val localName: String,
    private val hidden: Boolean,
    private val aliases: List<String>?,
    private val label: LiquidLocalizableString?,
    private val groupLabel: LiquidLocalizableString?,
    private val groupItemLabel: LiquidLocalizableString?,
    val type: LookmlFieldType,
    val parameters: List<String>,
    val sql: String,
    val groupById: String?,
    private val description: String?,
    private val typeTagFilter: String?,
    private val lookFromDimension: Boolean,
    val fileAndLineNumber: LookmlErrorCollector.FileAndLineNumber,
    private val suggestDimension: String?,
    private val suggestExplore: String?,
    private val sqlLatitude: String?,
    private val sqlLongitude: String?,
    private val valueFormat: String?,
    private val units: LookmlObjectTypes.DistanceUnits?,
    private val hollow: Boolean,
    private val caseSensitive: Boolean?,
    private val canFilter: Boolean
) : FieldFromView, DrillableField {
    /**
     * Holds raw, mostly nullable settings parsed for one field; fileAndLineNumber and htDialect
     * are fixed at construction, while the rest may be set directly or through the fluent setters
     * below.
     */
    internal class Builder(
        var name: String? = null,
        var type: LookmlFieldType? = null,
        var sql: String? = null,
        var sqlStart: String? = null,
        var sqlEnd: String? = null,
        var aliases: List<String>? = null,
        var label: LocalizableString? = null,
        var groupLabel: LocalizableString? = null,
        var groupItemLabel: LocalizableString? = null,
        var description: String? = null,
        var typeTagFilter: String? = null,
        var valueFormat: String? = null,
        var intervals: List<Interval>? = null,
        var units: String? = null,
        var sqlLatitude: String? = null,
        var sqlLongitude: String? = null,
        var suggestDimension: String? = null,
        var suggestExplore: String? = null,
        var startLocationField: String? = null,
        var endLocationField: String? = null,
        private val fileAndLineNumber: LookmlErrorCollector.FileAndLineNumber,
        var hidden: Boolean = false,
        private val htDialect: HTDialect,
        var canFilter: Boolean? = null,
        var caseSensitive: Boolean? = null
    ) {
        /**
         * Set only through name(), not through the name property; both group expansions require
         * it.
         */
        private var localName: String? = null
        /**
         * Owned by this builder, so issues raised while expanding groups are recorded at the
         * BUILDING_FIELD stage.
         */
        private val errorCollector =
            LookmlErrorCollectorImpl(LookmlErrorCollector.LookmlErrorStage.BUILDING_FIELD)

        /**
         * Returns the builder itself, like the other setters, so calls can be chained.
         */
        fun name(localName: String) = apply { this.localName = localName }

        fun suggestDimension(suggestDimension: String?) =
            apply { this.suggestDimension = suggestDimension }

        fun suggestExplore(suggestExplore: String?) = apply { this.suggestExplore = suggestExplore }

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
            // Only a label that is both strict and localized is reported; building still goes on
            // and yields fields.
            if (label?.strict() == true && label?.localized == true) {
                errorCollector.addIssueFromTemplate(LookmlErrorTemplate.TIME_DIMENSION_GROUP_DOES_NOT_SUPPORT_LOCALIZATION)
            }
            // Copying into a local val gives a non-null value that the map lambda can use;
            // reaching here without name() set is treated as a caller error.
            val localName = localName
                ?: throw AssertionError("Must check name set before calling build()")
            // Each member's name is localName plus "_" plus the lowercased timeframe name, for
            // example "created" with RAW gives "created_raw", while YESNO keeps plain "created".
            // RAW members are always hidden, and after flattening any later field whose name
            // repeats an earlier one is dropped.
            return timeframes.map { tf ->
                // This is a bit gross, but (for now), yesno is *still* the simplest
                // way to represent a non-null date, so use a special case to strip
                // the name for yesno.
                val tfLocalName =
                    if (tf == TimeFrame.YESNO) localName else "${localName}${"_"}${tf.name.toLowerCase()}"

                // Recorded before the default below replaces a null sql, and passed on as
                // lookFromDimension.
                val noProvidedSql = sql == null
                // Handle the hardcoded exceptions.
                val sql = (sql ?: "\${TABLE}.$localName")
                    .let { s ->
                        if (tf == TimeFrame.YESNO)
                            // Only YESNO wraps the expression in the dialect's not-unset check, so
                            // that member tests for a present date rather than returning it.
                            htDialect.sqlDateIsNotUnset(s)
                        else
                            s
                    }
                // Aliases take the same suffix as the name; YESNO keeps them unchanged, and null
                // aliases stay null.
                val tfAliases = if (tf == TimeFrame.YESNO) aliases else aliases?.map { alias ->
                    "${alias}${"_"}${tf.name.toLowerCase()}"
                }

                // Build labels
                val finalLabel = label
                val finalGroupLabel = groupLabel
                // The titleized timeframe name is both the default group item label and the suffix
                // for unlocalized labels.
                val tfNameTitleized = titleizeWithLocalizability(tf.name.toLowerCase())
                val finalGroupItemLabel = groupItemLabel ?: tfNameTitleized

                val (
                    finalTfLabel: LocalizableString?,
                    finalLabelGroupName: LocalizableString?,
                    finalTfGroupItemLabel: LocalizableString?) = when {
                    // A localized label cannot be combined with a suffix, so every timeframe
                    // reuses it unchanged, and it also serves as the group label when none is set.
                    finalLabel != null && finalLabel.localized -> {
                        Triple(
                            /* finalTfLabel = */ finalLabel,
                            /* finalLabelGroupName = */ finalGroupLabel ?: finalLabel,
                            /* finalTfGroupItemLabel = */ finalGroupItemLabel
                        )
                    }

                    else -> {
                        // An unlocalized label gets the titleized timeframe appended after a space
                        // and keeps its strict flag; YESNO keeps the bare label so it stays
                        // distinct from the others.
                        val tfLabel: LocalizableString? = if (tf != TimeFrame.YESNO && finalLabel != null) {
                            UnLocalizedString(
                                "${finalLabel.rawValue()} ${tfNameTitleized.rawValue()}",
                                finalLabel.strict()
                            )
                        } else {
                            finalLabel
                        }
                        // Without a group label, one is made from the label or the titleized
                        // localName, plus " Date", for example "Created Date"; it is strict only
                        // if the label is.
                        Triple(
                            /* finalTfLabel = */ tfLabel,
                            /* finalLabelGroupName = */ finalGroupLabel ?: UnLocalizedString(
                                "${(label ?: titleizeWithLocalizability(localName)).rawValue()} Date",
                                finalLabel?.strict() ?: false
                            ),
                            /* finalTfGroupItemLabel = */ if (groupLabel != null && groupItemLabel == null) {
                                // When only groupLabel is set, each member is listed under its own
                                // suffixed label; otherwise it uses groupItemLabel or the
                                // titleized timeframe name.
                                tfLabel
                            } else {
                                finalGroupItemLabel
                            }
                        )
                    }
                }

                // Create the field.
                return@map makeField(
                    name = tfLocalName.toString(),
                    type = LookmlFieldType.fromTimeframe(tf),
                    sql = sql,
                    aliases = tfAliases,
                    label = finalTfLabel,
                    hidden = hidden || tf == TimeFrame.RAW,
                    groupLabel = finalLabelGroupName,
                    groupItemLabel = finalTfGroupItemLabel,
                    lookFromDimension = noProvidedSql
                )
            }.flatten()
                .distinctBy { it.name } // TODO figure out why this is needed
        }

        /**
         * Builds one field per interval, named `<interval>s_<name>`.
         */
        private fun makeDurationDimensionGroup(intervals: List<Interval>): List<LookmlField> {
            // A duration group needs start/end sql, not plain sql; only one of these two issues is
            // reported, and supplying just one of sqlStart or sqlEnd passes the check.
            if (sql != null) {
                errorCollector.addIssueFromTemplate(LookmlErrorTemplate.DURATION_DIMENSION_CANNOT_USE_SQL, fileAndLineNumber)
            } else if (sqlStart == null && sqlEnd == null) {
                errorCollector.addIssueFromTemplate(LookmlErrorTemplate.DURATION_DIMENSION_USES_SQL_START_AND_END, fileAndLineNumber)
            }
            // Same localization check as for time groups; the issue is recorded and building
            // continues.
            if (label?.strict() == true && label?.localized == true) {
                errorCollector.addIssueFromTemplate(LookmlErrorTemplate.DURATION_DIMENSION_GROUP_DOES_NOT_SUPPORT_LOCALIZATION)
            }
            val localName = localName
                ?: throw AssertionError("Must check name set before calling build()")
            // The group label is the same for every interval, falling back from groupLabel to
            // label to the titleized localName.
            val dimGroupLabel = groupLabel ?: label ?: titleizeWithLocalizability(localName)
            // The interval comes first in names, the reverse of time groups: an interval named DAY
            // with localName "shipping" gives "days_shipping", and an alias "ship" gives
            // "days_ship".
            return intervals.map { iv ->
                val ivLocalName = "${iv.name.toLowerCase()}s${"_"}${localName}"
                val ivAliases = aliases?.map { alias ->
                    "${iv.name.toLowerCase()}s${"_"}${alias}"
                }

                // The plural interval name, titleized, is the default label part for this member.
                val builtLabel = titleizeWithLocalizability("${iv.name.toLowerCase()}s")
                // A localized label is reused as is; an unlocalized one is prefixed with the
                // interval part, as in "Days Shipping Time", and is never strict; no label gives
                // null.
                val tfLabel: LocalizableString? = if (label?.localized == true) {
                    label
                } else if (label != null) {
                    val ivLabel = "${builtLabel.rawValue()} ${label?.rawValue()}"
                    UnLocalizedString(ivLabel, false)
                } else {
                    null
                }

                // An explicit groupItemLabel always wins; otherwise the choice depends on whether
                // a group label exists and whether the label is localized.
                val (finalTfGroupItemLabel: LocalizableString?, finalTfLabel: LocalizableString?) = when {
                    groupItemLabel != null -> {
                        Pair(
                            /* finalTfGroupItemLabel = */ groupItemLabel,
                            /* finalTfLabel = */ tfLabel
                        )
                    }
                    // With a group label but no item label, an unlocalized or missing label yields
                    // the interval-prefixed label, falling back to the interval part plus the
                    // titleized localName.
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
                        // With no group settings, members are listed by the interval part alone.
                        Pair(
                            /* finalTfGroupItemLabel = */ builtLabel,
                            /* finalTfLabel = */ tfLabel
                        )
                    }
                }

                // No sql is passed here, unlike time members, and the field type is taken from the
                // interval.
                return@map makeField(
                    name = ivLocalName,
                    type = LookmlFieldType.fromInterval(iv),
                    aliases = ivAliases,
                    label = finalTfLabel,
                    groupLabel = dimGroupLabel,
                    groupItemLabel = finalTfGroupItemLabel
                )
            }.flatten()
        }

    }
}
