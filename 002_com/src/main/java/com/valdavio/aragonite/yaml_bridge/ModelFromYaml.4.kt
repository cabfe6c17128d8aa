/*
 * Builds a LookmlView from a parsed YAML view definition and caches it by view name. getView looks
 * up the raw definition in getObjectMap().viewDefs and feeds each field's parameter map through a
 * LookmlField.Builder, choosing what to do with each parameter by its key. Per-view issues collect
 * in a LookmlErrorCollectorImpl. After the fields are built, getView resolves duplicate names,
 * runs view-level checks and attaches the collected issues to the view as upstream errors. Unknown
 * view parameters go to the model-wide collector instead, and the view is cached only after every
 * step has run.
 */
package com.valdavio.aragonite.yaml_bridge

import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.Model
import com.valdavio.aragonite.model.LookmlErrorCollectorImpl
import com.valdavio.aragonite.model.LookmlErrorTemplate
import com.valdavio.aragonite.model.LookmlField
import com.valdavio.aragonite.model.LookmlView
import com.valdavio.dialects.HTDialect
import com.valdavio.lookml_common.LookmlObjectTypes
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Implements Model; htDialect is exposed through that interface and is also handed to every field
 * builder together with tierComputer.
 */
class ModelFromYaml : Model {
    /**
     * Model-wide collector; getView sends unknown-view-parameter issues here rather than to the
     * per-view collector, so they do not appear in a view's upstreamErrors.
     */
    private val modelErrorCollector: LookmlErrorCollector
    /**
     * Cache of built views keyed by view name. getView writes to it only after a view has been
     * built; a name with no definition returns null and is never stored.
     */
    private val memoizedViewMap: MutableMap<String, LookmlView?>
    override val htDialect: HTDialect
    /**
     * In this file it is only passed into each LookmlField.Builder.
     */
    private val tierComputer: Model.TierComputer

    /**
     * Returns the cached view when present; otherwise builds one from the definition, or returns
     * null if no definition has that name. Later calls for the same name return the first result,
     * so that view's issues are gathered only once.
     */
    internal fun getView(name: String): LookmlView? {
        memoizedViewMap[name]?.let { return it }

        // Missing definitions are not cached, so each call for an unknown name repeats this
        // lookup.
        val viewDef = getObjectMap().viewDefs[name] ?: return null

        // Created with the view's own file position; issues from field parsing and from the view
        // checks below accumulate here and become the view's upstreamErrors.
        val viewErrorCollector = LookmlErrorCollectorImpl(viewDef.fileAndLineNum)
        // Counts every field definition in declaration order, including ones later dropped for
        // lacking a name, so indices can have gaps: with three definitions where the second has no
        // name, the built fields get indices 0 and 2.
        var orderIdx = 0
        // flatMap flattens whatever each definition yields: the builder's build() result, or an
        // empty list when no name-giving key was present.
        val fieldsInView = viewDef.fields
            .flatMap { paramsMapForField ->
                val fileAndLineNumber = fileAndLineNumFromParams(paramsMapForField)
                // A fresh builder for each field, seeded with the view name and the current index;
                // orderIdx++ passes the current value and then increments it.
                val singleFieldFormer = LookmlField.Builder(
                    name, fileAndLineNumber, htDialect, tierComputer, orderIdx++
                )

                // The view-level label is applied before the field's own params, so a view_label
                // param on the field calls viewLabel again afterwards, with true instead of false.
                if (viewDef.label != null) {
                    singleFieldFormer.viewLabel(
                        viewDef.label,
                        false
                    )
                }
                // Params are applied in the map's iteration order. Lenient "as?" casts fall back
                // to null or to a default (false for most booleans, true for suggestable), while
                // plain "as" casts throw ClassCastException out of getView on a wrongly typed
                // value.
                paramsMapForField.forEach { (key, value) ->
                    when (key) {
                        "dimension" -> singleFieldFormer
                            .name(value.toString())

                        "measure" -> singleFieldFormer
                            .isMeasure(true)
                            .name(value.toString())

                        "filter" -> singleFieldFormer
                            .isFilter(true)
                            .name(value.toString())

                        "parameter" -> singleFieldFormer
                            .isParameter(true)
                            .name(value.toString())

                        "dimension_group" -> singleFieldFormer
                            .isGroup(true)
                            .name(value.toString())

                        "type" -> {
                            // Hard cast: a non-string type value throws here before any later
                            // params are applied.
                            singleFieldFormer.type(value as String)
                            if (value == "zipcode") {
                                singleFieldFormer
                                    .mapLayer {
                                        // Reads the same "type" entry, which is the string
                                        // "zipcode" in this branch, and uppercases it for the
                                        // LayerType lookup.
                                        val layerAsString = paramsMapForField["type"].toString()
                                        // runCatching plus the rethrow keeps only
                                        // IllegalArgumentException, which is what valueOf throws
                                        // for an unmatched name, as a reportable issue; any other
                                        // exception still propagates.
                                        runCatching {
                                            LookmlObjectTypes.LayerType.valueOf(
                                                layerAsString.uppercase(),
                                            )
                                        }
                                            .getOrElse { e ->
                                                if (e !is IllegalArgumentException) throw e
                                                viewErrorCollector.addIssueFromTemplate(
                                                    LookmlErrorTemplate.INVALID_MAP_LAYER_PARAM,
                                                    fileAndLineNumber,
                                                    listOf(layerAsString),
                                                )
                                                // The lambda's null result gives no map layer for
                                                // this field, after the issue has been recorded.
                                                null
                                            }
                                    }
                            }
                        }

                        "precision" -> singleFieldFormer
                            .precision(value as? Long)

                        "hidden" -> singleFieldFormer.hidden(
                            value as? Boolean ?: false,
                        )

                        "sql_start" -> singleFieldFormer.sqlStart(value as String)

                        "sql_end" -> singleFieldFormer.sqlEnd(value as String)

                        "sql" -> singleFieldFormer.sql(value as String)

                        "html" -> singleFieldFormer.html(value as? String)

                        "required_fields" -> singleFieldFormer
                            .requiredFields(value as? List<*>)

                        "order_by_field" -> singleFieldFormer
                            .orderByField(
                                value as String?,
                            )

                        "primary_key" -> singleFieldFormer.primaryKey(
                            value as? Boolean
                                ?: false,
                        )

                        "alpha_sort" -> singleFieldFormer.alphaSort(
                            value as? Boolean
                                ?: false,
                        )

                        "suggestable" -> singleFieldFormer.suggestable(
                            value as? Boolean
                                ?: true,
                        )

                        "suggestions" -> singleFieldFormer
                            .suggestions(value as? List<*>)

                        "suggest_persist_for" ->
                            singleFieldFormer.suggestPersistFor {
                                // Non-string values are turned into a duration string: the number
                                // 3600 becomes "3600s", true becomes "86400s", false becomes
                                // "-1s", and any other type uses toString().
                                if (value as? String == null) {
                                    when (value) {
                                        is Number -> "${value}s"
                                        is Boolean -> if (value) {
                                            "86400s"
                                        } else {
                                            "-1s"
                                        }

                                        else -> value.toString()
                                    }
                                } else {
                                    // A value that is already a string is passed through
                                    // unchanged.
                                    value
                                }
                            }

                        "bypass_suggest_restrictions" -> singleFieldFormer.bypassSuggestRestrictions(
                            value as? Boolean
                                ?: false,
                        )

                        "full_suggestions" -> singleFieldFormer
                            .fullSuggestions(value as? Boolean)

                        "allow_approximate_optimization" -> singleFieldFormer.allowApproximateOptimization(
                            value as? Boolean
                                ?: false,
                        )

                        "approximate" -> {
                            // approximate is accepted only when the dialect supports approximate
                            // count distinct and the field type is count or count_distinct. The
                            // type is read straight from the map, so the check does not depend on
                            // whether "type" was processed before "approximate".
                            if (htDialect.supportsApproximateCountDistinct() &&
                                (
                                        paramsMapForField["type"] == "count" ||
                                                paramsMapForField["type"] == "count_distinct"
                                        )
                            ) {
                                // A missing or non-boolean value means false.
                                singleFieldFormer.approximate(
                                    value as? Boolean
                                        ?: false,
                                )
                            } else {
                                // Otherwise the key goes through the same helper used for
                                // unrecognized keys, so an unsupported approximate is reported as
                                // an unknown param.
                                unknownParamInField(
                                    key,
                                    singleFieldFormer,
                                    fileAndLineNumber,
                                )
                            }
                        }

                        "filters" ->
                            singleFieldFormer
                                .filters(
                                    (value as? Map<*, *>)
                                        ?.filterKeys { !isInternalParam(it as String?) }
                                        ?.mapValues { (_, value) ->
                                            when (value) {
                                                is Boolean -> if (value) {
                                                    "yes"
                                                } else {
                                                    "no"
                                                }

                                                else -> value.toString()
                                            }
                                        },
                                )

                        "filter_expression" ->
                            singleFieldFormer
                                .filterExpression(value as? String)

                        "allowed_values" ->
                            singleFieldFormer
                                .allowedValues {
                                    (value as? List<*>)
                                        ?.mapNotNull { entry ->
                                            when (entry) {
                                                is String -> LookmlObjectTypes.AllowedValues(entry, entry)
                                                is Map<*, *> ->
                                                    LookmlObjectTypes.AllowedValues(
                                                        entry["label"] as? String,
                                                        (entry["value"] ?: entry["label"] ?: "").toString(),
                                                    )

                                                else -> viewErrorCollector.addIssueFromTemplate(
                                                    LookmlErrorTemplate.INVALID_ALLOWEDVALUE_PARAMETER,
                                                    fileAndLineNumber,
                                                    listOf(entry.toString()),
                                                )
                                                    .let { null }
                                            }
                                        }
                                }

                        "tiers" -> singleFieldFormer.tiers(
                            (value as? List<*>)?.filterNotNull(),
                        )

                        "style" -> singleFieldFormer.styleName(
                            value as? String,
                        )

                        "sql_case" -> singleFieldFormer
                            .sqlCases {
                                (value as? Map<*, *>)
                                    ?.mapNotNull { (sqlCondition, label) ->
                                        val labelString = when (label) {
                                            is Double ->
                                                (
                                                        if (label == label.roundToInt()
                                                                .toDouble()
                                                        ) {
                                                            // sql_case labels parsed as whole-number doubles
                                                            // print without a fraction: 3.0 gives "3", while 2.5
                                                            // stays "2.5". Other label types use toString().
                                                            label.roundToInt()
                                                        } else {
                                                            label
                                                        }
                                                        ).toString()

                                            else -> label.toString()
                                        }
                                        // The condition and the label are both stringified; the
                                        // lambda always returns a SqlCase, so mapNotNull drops no
                                        // entries here.
                                        LookmlObjectTypes.SqlCase(sqlCondition = sqlCondition.toString(), label = labelString)
                                    }
                            }

                        "convert_tz" -> singleFieldFormer.convertTz(
                            value as? Boolean
                                ?: false,
                        )

                        "datatype", "string_datatype" -> singleFieldFormer.datatype(
                            LookmlObjectTypes.DataType.valueOf(
                                (value as String).uppercase(Locale.getDefault()),
                            ),
                        )

                        "timeframes" -> singleFieldFormer.timeframes(
                            value as List<String>,
                        )

                        "intervals" -> singleFieldFormer.intervals(
                            value as List<String>,
                        )

                        "alias" -> singleFieldFormer
                            .withAliases((value as? List<*>) ?: listOf(value as String))

                        "expression" -> singleFieldFormer.lexpExpression(value as? String)

                        "sql_distinct_key" -> singleFieldFormer
                            .sqlDistinctKey(value as? String)

                        "actions" -> singleFieldFormer
                            .actions {
                                (value as? List<*>)
                                    ?.mapNotNull {
                                        // Unchecked cast: entries that are not maps become null
                                        // and are dropped by mapNotNull.
                                        val actionDef = it as? Map<String, *>
                                        if (actionDef != null) {
                                            // name, label and url are hard-cast and throw if
                                            // missing or not strings. A required_access_grants
                                            // name with no matching entry in this model's
                                            // requiredAccessGrants is dropped silently.
                                            LookmlObjectTypes.Action.Impl(
                                                name = actionDef["name"] as String,
                                                label = actionDef["label"] as String,
                                                url = actionDef["url"] as String,
                                                formParams = actionDef["form_params"] as? Map<String, String>,
                                                param = actionDef["param"] as? String,
                                                userAttributeModifierName =
                                                    actionDef["user_attribute_param_modifier_name"] as? String,
                                                icon = actionDef["icon"] as? String,
                                                isHidden =
                                                    actionDef["hidden"] as? Boolean ?: false,
                                                requiredAccessGrants = (
                                                        actionDef["required_access_grants"] as? List<*>
                                                        )?.mapNotNull { requiredAccessGrantName ->
                                                        this@ModelFromYaml.requiredAccessGrants[(requiredAccessGrantName as String)]
                                                    },
                                            )
                                        } else {
                                            // Non-map action entries are skipped without recording
                                            // any issue.
                                            null
                                        }
                                    }
                            }

                        "links" -> singleFieldFormer
                            .links {
                                (value as? List<*>)
                                    ?.mapNotNull {
                                        // Same pattern as actions: non-map link entries are
                                        // skipped silently.
                                        val linkDef = it as? Map<String, *>
                                        if (linkDef != null) {
                                            // label, url and icon_url are all hard-cast, so a link
                                            // without icon_url throws rather than producing a link
                                            // with no icon.
                                            LookmlObjectTypes.Link.Impl(
                                                label = linkDef["label"] as String,
                                                url = linkDef["url"] as String,
                                                icon =
                                                    JsonIcon(
                                                        linkDef["icon_url"] as String,
                                                    ),
                                            )
                                        } else {
                                            null
                                        }
                                    }
                            }

                        "direction" -> singleFieldFormer
                            .direction {
                                value?.let {
                                    // A null value gives a null direction. Otherwise the
                                    // uppercased string goes to valueOf, and an unmatched name
                                    // throws IllegalArgumentException; unlike map_layer, no issue
                                    // is recorded.
                                    LookmlObjectTypes.Direction.valueOf((it as String).uppercase())
                                }
                            }

                        "label" -> singleFieldFormer
                            .label(
                                localizedStringParam(value),
                            )

                        "view_label" ->
                            singleFieldFormer.viewLabel(
                                localizedStringParam(value),
                                true,
                            )

                        "group_label" -> singleFieldFormer
                            .groupLabel(
                                localizedStringParam(value),
                            )

                        "field_group_variant" -> singleFieldFormer.groupItemLabel(
                            localizedStringParam(value),
                        )

                        "label_from_parameter" -> singleFieldFormer.labelFromParameter(
                            value as? String
                        )
                        
                        "default_value" -> singleFieldFormer.defaultValue(
                            value as? String
                        )
                        
                        "description" -> singleFieldFormer
                            .description(
                                localizedStringParam(value),
                            )

                        "tags" -> singleFieldFormer.tags(
                            value as? List<*>,
                        )

                        "required_access_grants" ->
                            singleFieldFormer
                                .requiredAccessGrants(
                                    value as? List<*>,
                                    this@ModelFromYaml,
                                )

                        "list_field" -> singleFieldFormer.listField(
                            value as? String,
                        )

                        "value_format" -> singleFieldFormer
                            .valueFormat(value as? String)

                        "value_format_name" ->
                            singleFieldFormer
                                .namedValueFormat {
                                    // Only pastName is taken from the param, and a non-string
                                    // value leaves it null; every other property is null.
                                    NamedValueFormat(
                                        name = null,
                                        pastName = value as? String,
                                        maybeHttpUriToken = null,
                                        presetUrl = null,
                                        pastFormat = null,
                                        presetLabel = null,
                                    )
                                }

                        "drill_fields" -> singleFieldFormer
                            .drillFields(
                                value as? List<*>,
                            )

                        "skip_drill_filter" -> singleFieldFormer
                            .skipDrillFilter(
                                value as? Boolean
                                    ?: false,
                            )

                        "percentile" -> singleFieldFormer
                            .percentile(
                                (value as? Long)?.toDouble(),
                            )

                        "map_layer" -> singleFieldFormer
                            .mapLayer {
                                // Strings are matched by their uppercased form. Any other type,
                                // null included, is reported as WRONG_PARAM_TYPE_FOR_MODEL_OBJECT
                                // with the value's class and "String"; for null,
                                // value?.javaClass.toString() yields "null".
                                when (value) {
                                    is String ->
                                        runCatching {
                                            LookmlObjectTypes.LayerType.valueOf(
                                                value.uppercase(),
                                            )
                                        }
                                            .getOrElse { e ->
                                                if (e !is IllegalArgumentException) throw e
                                                // The issue quotes the value as written, e.g.
                                                // "us_states" rather than "US_STATES".
                                                viewErrorCollector.addIssueFromTemplate(
                                                    LookmlErrorTemplate.INVALID_MAP_LAYER_PARAM,
                                                    fileAndLineNumber,
                                                    listOf(value),
                                                )
                                                null
                                            }

                                    else -> viewErrorCollector.addIssueFromTemplate(
                                        LookmlErrorTemplate.WRONG_PARAM_TYPE_FOR_MODEL_OBJECT,
                                        fileAndLineNumber,
                                        listOf(
                                            value?.javaClass.toString(),
                                            "String",
                                        ),
                                    )
                                        .let { null }
                                }
                            }

                        "suggest_dimension" -> singleFieldFormer
                            .suggestDimension(
                                value as? String,
                            )

                        "suggest_explore" -> singleFieldFormer
                            .suggestExplore(
                                value as? String,
                            )

                        "sql_latitude" -> singleFieldFormer
                            .sqlLatitude(
                                value as? String,
                            )

                        "sql_longitude" -> singleFieldFormer
                            .sqlLongitude(
                                value as? String,
                            )

                        "start_location_field" -> singleFieldFormer
                            .startLocationField(
                                value as? String,
                            )

                        "end_location_field" -> singleFieldFormer
                            .endLocationField(
                                value as? String,
                            )

                        "units" -> singleFieldFormer
                            .units(value as? String)

                        "can_filter" ->
                            singleFieldFormer
                                .canFilter(value as? Boolean)

                        "case_sensitive" ->
                            singleFieldFormer
                                .caseSensitive(value as? Boolean)

                        // Unused params
                        "decimals",
                        "sets",
                        "full_suggestions",
                        "allow_fill",
                        "required_joins",
                        "suggestions",
                        "bypass_suggest_restrictions",
                        "suggest_persist_for",
                        -> {
                        }

                        else -> {
                            // Keys accepted by isInternalParam are skipped silently, and every
                            // other unrecognized key goes to unknownParamInField. A non-string key
                            // is checked as null.
                            if (!isInternalParam(key as? String)) {
                                unknownParamInField(key, singleFieldFormer, fileAndLineNumber)
                            }
                        }
                    }
                }

                // Runs after all params, so isMeasure reflects a measure key wherever it appeared.
                // Measures also receive the view-level drill_fields, passed with false, unlike the
                // one-argument call made for a field's own drill_fields param.
                if (singleFieldFormer.isMeasure) {
                    singleFieldFormer.drillFields(viewDef.drillFields, false)
                }

                // A definition without any name-giving key (dimension, measure, filter, parameter,
                // dimension_group) produces no field.
                if (singleFieldFormer.hasName()) {
                    singleFieldFormer.build()
                } else {
                    // Reported at the field's own position rather than the view's.
                    viewErrorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.FIELD_DEFINITION_MUST_CONTAIN_NAME_GIVING_PARAM,
                        fileAndLineNumber,
                    )
                    // Contributes nothing to fieldsInView; orderIdx has already moved past this
                    // definition.
                    listOf()
                }
            }

        // A redefined field replaces the earlier one after the redefinition is reported
        val fieldMap = mutableMapOf<String, LookmlField>()
        // Later definitions win. mutableMapOf is a LinkedHashMap, so a replaced name keeps the
        // position of its first definition but holds the later field.
        for (field in fieldsInView) {
            if (fieldMap.containsKey(field.name)) {
                // The earlier field's marker, read before the put below replaces that field.
                val internallyCreatedFor = fieldMap[field.name]!!.internallyCreatedFor
                // Both fields user-written gives a plain redefinition issue. If either was created
                // internally, the internal variant is reported with the first non-null marker, the
                // earlier field's first: an earlier null and a new "x" give params [name, "x"].
                if (internallyCreatedFor == null && field.internallyCreatedFor == null) {
                    viewErrorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.REDEFINITION_OF_FIELD,
                        field.fileAndLineNum,
                        listOf(field.name)
                    )
                } else {
                    viewErrorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.REDEFINITION_OF_INTERNAL_FIELD,
                        field.fileAndLineNum,
                        listOf(
                            field.name,
                            internallyCreatedFor ?: field.internallyCreatedFor
                        ) as List<String>
                    )
                }
            }
            // Stored after reporting, so the duplicate replaces the earlier entry.
            fieldMap[field.name] = field
        }

        // Having both is only reported; the view is still built, with sqlTableName taken from the
        // definition and isDerivedTable true.
        if (viewDef.sqlTableName != null && viewDef.derivedTable != null) {
            viewErrorCollector
                .addIssueFromTemplate(
                    LookmlErrorTemplate.VIEW_CANNOT_USE_BOTH_DERIVED_TABLE_AND_SQL_TABLE_NAME,
                    params = listOf(name),
                )
        }

        // Checks the raw view keys against the known view params; issues go to the model-wide
        // collector, not to this view's upstreamErrors.
        viewDef.yamlDefWrapped.checkParamsWithError(
            modelErrorCollector,
            LookmlErrorTemplate.UNKNOWN_VIEW_PARAMETER
        )

        // Only an explicitly present fields key is checked: a null value (a key with nothing after
        // it) or a non-list value each give one syntax warning, and an absent key gives none.
        if (viewDef.yamlDefWrapped.containsKey("fields")) {
            if (viewDef.yamlDefWrapped.get("fields") == null) {
                // The "(?)" in the message is filled from params, which here is the view name.
                viewErrorCollector.syntaxWarn(
                    "No fields specified in view \"(?)\".",
                    params = listOf(name),
                    docUrlTag = "develop/fields-for-view"
                )
            } else if (viewDef.yamlDefWrapped.get("fields") !is List<*>) {
                viewErrorCollector.syntaxWarn(
                    "Value for \"fields\" must be an array.",
                    params = listOf(name),
                    docUrlTag = "develop/fields-for-view"
                )
            }
        }

        // upstreamErrors takes what the per-view collector holds at this point. isSuggestionless
        // is true only when suggestions is exactly false; null or true leave it false.
        val lookmlView = LookmlView(
            name = name,
            fields = fieldMap,
            sqlTableName = (if (viewDef.sqlTableName != null) {
                // An explicit table name wins; otherwise the view name serves as the table name,
                // so view "orders" reads from "orders".
                viewDef.sqlTableName
            } else {
                name
            }),
            isDerivedTable = (viewDef.derivedTable != null),
            fileAndLineNum = viewDef.fileAndLineNum,
            label = viewDef.label,
            sets = viewDef.sets?.mapNotNull { entry ->
                val k = entry.key
                // Sets with null values are dropped. A single string is wrapped in a one-element
                // list, so "a" becomes ["a"], while any other non-list value throws on the String
                // cast.
                val value = entry.value
                if (value == null) {
                    null
                } else {
                    k as String to (if (value is List<*>) value as List<String> else listOf(value as String))
                }
            }?.toMap(),
            upstreamErrors = viewErrorCollector.toUpstreamErrors(),
            isSuggestionless = viewDef.suggestions == false,
            requiredAccessGrants = viewDef.requiredAccessGrants,
        )
        // Cached only after every check above, so the issue snapshot in upstreamErrors is taken
        // once per view name.
        memoizedViewMap[name] = lookmlView

        // Callers get the same instance that was just cached, so later calls return this object.
        return lookmlView
    }

}
