/*
 * Turns raw dynamic field definitions (custom dimensions and custom measures) into Field objects
 * and caches each one by name in the shared dynamicFieldsMadeMap. makeDynamicField is the entry
 * point: it chooses the dimension or measure path by which key the definition carries. Before
 * handing off to makeDynamicDimension or makeDynamicMeasure, it first builds any other dynamic
 * definitions the field refers to, carrying a stack of names in progress so that cycles can be
 * detected. Dimensions are compiled through the LexpHandler. Measures wrap the field named by
 * based_on, either as a measure over a measure, a list aggregate, or an aggregate compiled over a
 * dimension. Most problems are reported to the error collector and produce null. Expressions are
 * compiled against fieldMap plus the made map, so fields built earlier are visible to fields built
 * later.
 */
package com.valdavio.aragonite.prepare

import com.valdavio.aragonite.interfaces.Field
import com.valdavio.aragonite.interfaces.LexpHandler
import com.valdavio.aragonite.interfaces.LocalizableString
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.QueryInternalParameters
import com.valdavio.aragonite.model.DynamicDimension
import com.valdavio.aragonite.model.DynamicMeasureBasedOnDimension
import com.valdavio.aragonite.model.DynamicMeasureBasedOnMeasure
import com.valdavio.aragonite.model.LexpExpressionProcessor
import com.valdavio.aragonite.model.ListValidationHelper
import com.valdavio.aragonite.model.LookmlErrorTemplate
import com.valdavio.aragonite.model.LookmlExplore
import com.valdavio.aragonite.model.LookmlField
import com.valdavio.aragonite.model.UnLocalizedString
import com.valdavio.aragonite.model.ValidateValueFormat
import com.valdavio.aragonite.yaml_bridge.ModelFromYaml
import com.valdavio.lookml_common.LookmlFieldType
import com.valdavio.lookml_common.LookmlUtils

/**
 * dynamicFieldsMadeMap is the only state this class mutates; it acts as both the output and the
 * cache, while fieldMap and dynamicFieldDefMap are only read.
 */
class DynamicFieldPreprocessor(
    val explore: LookmlExplore,
    val queryTimezone: String?,
    val dynamicFieldDefMap: Map<String, Map<String, Any?>>,
    val dynamicFieldsMadeMap: MutableMap<String, Field>,
    val errorCollector: LookmlErrorCollector,
    val internalParams: QueryInternalParameters,
    val lexpHandler: LexpHandler,
    val fieldMap: Map<String, Field>
) {

    // `stack` holds the names of the dynamic fields currently being built, to detect circular references
    fun makeDynamicField(def: Map<String, Any?>, stack: Set<String>): Field? {
        // When a definition has both keys, "dimension" wins, so {dimension: "a", measure: "b"} is
        // built as dimension a.
        val dimensionName = def["dimension"] as? String
        // If neither key holds a String, there is nothing to name the field, so null is returned
        // with no error reported.
        val fieldName =
            dimensionName ?: def["measure"] as? String ?: return null

        // A name that was already built returns the same instance, so a field referenced from
        // several places is compiled only once.
        val existing = dynamicFieldsMadeMap[fieldName]
        if (existing != null) return existing

        val expression: String? = def["expression"] as? String

        // Set by the reference callback below; a true value later makes makeDynamicDimension skip
        // compilation.
        var circField = false
        // Collects the view part of two-part references, so "orders.total" adds "orders"; one-part
        // or three-part references add nothing.
        val referencedViews = mutableSetOf<String>()

        if (dimensionName != null) {
            if (expression == null) {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.CUSTOM_DIMENSION_MUST_INCLUDE_EXPRESSION,
                    templateArgs = listOf(dimensionName)
                )
                return null
            }
            // Each reference either marks a cycle or builds the referenced dynamic field first.
            // The recursive result is not used here; it is read back from dynamicFieldsMadeMap
            // when this expression compiles.
            LookmlUtils.parseLookerRefs(
                expression,
                textFn = { },
                refFn = { fieldRef, _ ->
                    val refFieldWithView = fieldRef.split(".")
                    if (refFieldWithView.size == 2) referencedViews.add(refFieldWithView.first())
                    if (stack.contains(fieldRef)) {
                        // A cycle is only flagged here; no error is reported at this point, and
                        // the dimension ends up with placeholder SQL.
                        circField = true
                    } else if (dynamicFieldDefMap.containsKey(fieldRef)) {
                        // The stack grows by the referenced name, so a chain a → b → a finds a on
                        // the stack and stops instead of recursing forever.
                        val newStack = stack + fieldRef
                        makeDynamicField(dynamicFieldDefMap.getValue(fieldRef), newStack)
                    }
                }
            )
        }

        val made = if (dimensionName != null) {
            makeDynamicDimension(dimensionName, def, circField, referencedViews.toSet())
        } else {
            // A missing based_on becomes the empty name, which then goes through the same lookups
            // as any other name.
            val basedOnField = def["based_on"] as String? ?: ""

            // A real explore field takes precedence over a dynamic definition with the same name.
            val field: Field? = explore.getField(basedOnField)
                ?: run {
                    if (dynamicFieldDefMap.containsKey(basedOnField)) {
                        // based_on pointing at a dynamic field still in progress is a cycle; it is
                        // reported and treated as not found.
                        if (stack.contains(basedOnField)) {
                            errorCollector.addIssueFromTemplate(
                                LookmlErrorTemplate.DYNAMIC_MEASURE_BASED_ON_CIRC_REF,
                                fileAndLineNum = explore.exploreFileAndLineNumber
                            )
                            null
                        } else {
                            val newStack = stack + basedOnField
                            // Whatever the recursive build returns, null included, becomes the
                            // base field.
                            makeDynamicField(
                                dynamicFieldDefMap.getValue(basedOnField),
                                newStack
                            )
                        }
                    } else {
                        errorCollector.addIssueFromTemplate(
                            LookmlErrorTemplate.DYNAMIC_FIELD_BASED_ON_FIELD_DNE,
                            fileAndLineNum = explore.exploreFileAndLineNumber,
                            templateArgs = listOf(basedOnField)
                        )
                        null
                    }
                }

            // Parameters and filters cannot serve as the base of an aggregate; only dimensions and
            // measures pass this check.
            if (field != null &&
                !field.isParameter &&
                !field.isFilter
            ) {
                makeDynamicMeasure(fieldName, field, def)
            } else {
                // A null field has already been reported upstream, or its own build failed, so no
                // second error is added here.
                if (field != null) {
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.BASED_ON_FIELD_MUST_BE_DIM_OR_MEASURE,
                        fileAndLineNum = explore.exploreFileAndLineNumber,
                        templateArgs = listOf(
                            basedOnField,
                            when {
                                field.isParameter -> "parameter"
                                field.isFilter -> "filter"
                                field.isMeasure -> "measure"
                                else -> "dimension"
                            }
                        )
                    )
                }
                null
            }
        }

        // Failed builds are not cached, so a later request for the same name tries again and can
        // report its errors again.
        if (made != null) {
            dynamicFieldsMadeMap[fieldName] = made
        }
        return made
    }

    /**
     * Builds a measure over basedOnField. It resolves the type, format, label and view, then
     * returns one of three shapes depending on whether the base is a measure and whether the type
     * is LIST.
     */
    private fun makeDynamicMeasure(measureName: String, basedOnField: Field, def: Map<String, Any?>): Field? {
        val filterExpression = def["filter_expression"] as? String

        val requiredByDynamicFields = mutableListOf<String>()
        // Every field referenced in filter_expression is recorded as a field this measure
        // requires.
        filterExpression?.let {
            LookmlUtils.parseLookerRefs(
                it,
                textFn = { },
                refFn = { fieldToAdd, _ ->
                    requiredByDynamicFields.add(fieldToAdd)
                }
            )
        }
        val requiredFieldList: List<String> = requiredByDynamicFields.toList()

        val typeStr = def["type"] as? String
        val fieldType: LookmlFieldType = if (typeStr != null) {
            try {
                // Matching is case-insensitive, so "sum" resolves to SUM. An unknown name is
                // reported with the same template as a missing type.
                LookmlFieldType.valueOf(typeStr.uppercase())
            } catch (e: IllegalArgumentException) {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.BASED_ON_DIMENSION_MUST_HAVE_TYPE,
                    fileAndLineNum = explore.exploreFileAndLineNumber,
                    templateArgs = listOf(basedOnField.name)
                )
                return null
            }
        } else {
            // With no type given, a measure base lends its own type; a dimension base has nothing
            // to aggregate by, so a type is mandatory.
            if (basedOnField.isMeasure) {
                basedOnField.type
            } else {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.BASED_ON_DIMENSION_MUST_HAVE_TYPE,
                    fileAndLineNum = explore.exploreFileAndLineNumber,
                    templateArgs = listOf(basedOnField.name)
                )
                return null
            }
        }

        // Only an explicitly given type is checked here. It must be a built-in numeric aggregate
        // or LIST; a type inherited from a measure skips this check.
        if (typeStr != null &&
            !fieldType.isBuiltInNumericAggregate &&
            fieldType != LookmlFieldType.LIST
        ) {
            errorCollector.addIssueFromTemplate(
                LookmlErrorTemplate.INVALID_TYPE_FOR_CUSTOM_MEASURE,
                templateArgs = listOf(measureName, typeStr)
            )
            return null
        }

        val valueFormat = getValueFormat(def, basedOnField)

        // The escaped dollar sign yields a literal field reference, so a base named total gives
        // "${total}".
        val fieldRefSql = "\${${basedOnField.name}}"

        val sqlDistinctKey = basedOnField.sqlDistinctKey

        // The list validation reports through the collector, and the base field's name is kept as
        // the list field whatever the validation finds.
        val listFieldName = if (fieldType == LookmlFieldType.LIST) {
            ListValidationHelper(errorCollector, explore.htDialect)
                .validateListField(
                    measureName,
                    basedOnField.name,
                    basedOnField.viewName,
                    explore.exploreFileAndLineNumber
                )
            basedOnField.name
        } else null

        val specifiedLabel = def["label"] as? String

        // Without a label, the title is built from the view and measure names, so view orders with
        // measure total_count titleizes "orders total_count".
        val measureLabel: UnLocalizedString = specifiedLabel
            ?.let { UnLocalizedString(it, strict = false) }
            ?: UnLocalizedString(
                LookmlUtils.lookerTitleize(
                    (basedOnField.viewName ?: "") + " " + measureName
                ),
                strict = false
            )

        // With an explicit label, the short label equals the full label; otherwise only the
        // measure name is titleized.
        val labelShort: LocalizableString = if (specifiedLabel != null) measureLabel
            else LookmlField.titleizeWithLocalizability(measureName)

        // A base field with no view is reported as spanning multiple views, and the measure is
        // dropped.
        val viewLabel: String = basedOnField.viewName
            ?: run {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.REFERENCED_MULTIPLE_VIEWS_IN_CUSTOM_MEASURE,
                    fileAndLineNum = explore.exploreFileAndLineNumber,
                    templateArgs = listOf(measureName)
                )
                return null
            }

        // Both keys and values are stringified, so a numeric filter value such as 5 becomes "5".
        val filters: Map<String, String>? = (def["filters"] as? Map<*, *>)
            ?.entries
            ?.associate { (key, value) -> key.toString() to value.toString() }

        // Measure or LIST bases take the first branch; an aggregate over a dimension compiles
        // through lexp in the else branch.
        val expression: String = if (basedOnField.isMeasure
            || fieldType == LookmlFieldType.LIST
        ) {
            if (basedOnField is LookmlField) {
                if (fieldType == LookmlFieldType.LIST) {
                    // A LIST over a LookmlField delegates everything to the base field except
                    // identity, type and label. Its SQL is the dialect's list aggregate of the
                    // field reference, or a placeholder string when the dialect lacks list
                    // support.
                    return object: Field by basedOnField {
                        override val name: String = measureName
                        override val dynamic: Boolean = true
                        override val isMeasure: Boolean = true
                        override val type: LookmlFieldType = LookmlFieldType.LIST
                        override val listField: String? = listFieldName
                        override val label: UnLocalizedString = measureLabel

                        override fun sql(
                            explore: LookmlExplore,
                            errorCollector: LookmlErrorCollector,
                            lexpHandler: LexpHandler?
                        ): String {
                            return if (explore.htDialect.supportsListType()) {
                                explore.htDialect.sqlListAggregate(fieldRefSql)
                            } else {
                                "FAIL_LIST_TYPE"
                            }
                        }

                        override fun requiredByDynamicField(): List<String> = requiredFieldList
                    }
                } else {
                    // A measure over a measure keeps the base field and layers its own name,
                    // label, format and filters on top.
                    return DynamicMeasureBasedOnMeasure(
                        field = basedOnField,
                        customName = measureName,
                        label = measureLabel,
                        labelShort = labelShort,
                        valueFormat = valueFormat,
                        filterExpression = filterExpression,
                        filters = filters,
                        expression = fieldRefSql,
                        requiredByDynamicFields = requiredFieldList
                    )
                }
            } else {
                // For a base that is not a LookmlField, the raw reference becomes the expression
                // of the DynamicMeasureBasedOnDimension built below.
                fieldRefSql
            }
        } else {
            // The base dimension is presented with the requested aggregate type, no datatype, and
            // dynamic set to true, so lexp compiles an aggregate over it.
            val lexpExpressionProcessor = LexpExpressionProcessor(
                errorCollector,
                lexpHandler
            )
            // In fieldMap + dynamicFieldsMadeMap, entries of the made map override same-named
            // entries of fieldMap.
            lexpExpressionProcessor.lexpSql(
                expression = fieldRefSql,
                viewName = viewLabel,
                type = fieldType,
                field = object: Field by basedOnField {
                        override val type: LookmlFieldType
                            get() = fieldType
                        override val datatype: Nothing?
                            get() = null

                        override val dynamic: Boolean
                            get() = true
                    },
                fileAndLineNum = explore.exploreFileAndLineNumber,
                explore = explore,
                fieldMap = fieldMap + dynamicFieldsMadeMap,
            )
        }

        // Reached for aggregates over dimensions, and for measure or LIST bases that are not
        // LookmlFields.
        return DynamicMeasureBasedOnDimension(
            view = viewLabel,
            name = measureName,
            label = measureLabel,
            labelShort = labelShort,
            type = fieldType,
            def = def,
            expression = expression,
            valueFormat = valueFormat,
            filterExpression = filterExpression,
            listFieldName = listFieldName,
            sqlDistinctKey = sqlDistinctKey,
            filters = filters,
            requiredByDynamicFields = requiredFieldList
        )
    }

    /**
     * Compiles a custom dimension's expression through lexp, derives its view and type from the
     * result, and wraps everything in a DynamicDimension.
     */
    private fun makeDynamicDimension(
        dimensionName: String,
        def: Map<String, Any?>,
        circField: Boolean,
        referencedViews: Set<String>
    ): Field? {
        var parse: LexpHandler.LexpSqlParseResult? = null
        if (def["expression"] != null) {
            val expression: String = def["expression"] as String
            // For a circular reference, parse stays null, which leads to the STRING type and the
            // placeholder SQL below.
            if (!circField) {
                parse = lexpHandler.parseToSql(
                    expression,
                    LexpHandler.LexpCompileType.CUSTOM_DIMENSION,
                    fieldMap + dynamicFieldsMadeMap,
                    null,
                    explore,
                    queryTimezone,
                    explore.sqlGenerationHelper.filterGenerator(errorCollector)
                )

                // Each parse error becomes its own fatal error, and building continues with
                // whatever SQL the parse produced.
                parse.errors?.takeIf { it.isNotEmpty() }?.forEach { errorText ->
                    errorCollector.fatalError(
                        "Invalid expression: $errorText",
                        explore.exploreFileAndLineNumber,
                        listOf(),
                        true
                    )
                }
            }

            // One referenced view is used directly, no references fall back to the explore's view,
            // and several views leave the view null; for example, refs to orders and users give
            // null.
            val viewName = if (referencedViews.size == 1) referencedViews.first()
            else if (referencedViews.isEmpty()) explore.viewName
            else null

            val rawLabel: LocalizableString = def["label"]?.let {
                UnLocalizedString(it as String, strict = false)
            } ?: UnLocalizedString(LookmlUtils.lookerTitleize(dimensionName), strict = false)

            // A null lexpType, including the skipped parse after a cycle, defaults to STRING;
            // "date" maps to DATE_TIME.
            val fieldType: LookmlFieldType = parse?.lexpType.let {
                when (it) {
                    "number" -> LookmlFieldType.NUMBER
                    "string" -> LookmlFieldType.STRING
                    "date" -> LookmlFieldType.DATE_TIME
                    "null" -> LookmlFieldType.STRING
                    "yesno" -> LookmlFieldType.YESNO
                    null -> LookmlFieldType.STRING
                    else -> {
                        // Any other lexp type is reported and the dimension is not built.
                        errorCollector.addIssueFromTemplate(
                            LookmlErrorTemplate.BAD_TYPE_ON_DYNAMIC_DIMENSION,
                            fileAndLineNum = explore.exploreFileAndLineNumber,
                            templateArgs = listOf(it)
                        )
                        return null
                    }
                }
            }

            val valueFormat: String? = getValueFormat(def)

            val label: LocalizableString = LookmlField.augmentLabelForYesNo(rawLabel, fieldType)

            // A missing parse result, for example after a cycle, yields this placeholder in place
            // of compiled SQL.
            val sql: String = parse?.sql ?: "LEXP_COMPILE_CRITICAL_FAILURE"

            // The sqlWhere lambda recompiles the same expression as a WHERE clause each time it is
            // invoked, and it reads fieldMap + dynamicFieldsMadeMap at that time, not at
            // construction.
            val dim = DynamicDimension(
                view = viewName,
                name = dimensionName,
                label = label,
                type = fieldType,
                def = def,
                expression = sql,
                valueFormat = valueFormat,
                sqlWhere = {
                    lexpHandler.parseToSql(
                        expression,
                        LexpHandler.LexpCompileType.WHERE,
                        fieldMap + dynamicFieldsMadeMap,
                        null,
                        explore,
                        queryTimezone,
                        explore.sqlGenerationHelper.filterGenerator(errorCollector)
                    )
                }
            )
            return dim
        } else {
            // Reported when the definition has no expression at all.
            errorCollector.addIssueFromTemplate(
                LookmlErrorTemplate.DYNAMIC_DIMENSION_MUST_HAVE_EXPRESSION,
                fileAndLineNum = explore.exploreFileAndLineNumber,
                templateArgs = listOf(dimensionName)
            )
            return null
        }
    }

    /**
     * Precedence is value_format, then value_format_name, then the base field's own format;
     * dimensions pass no base field, so they get null in the last case.
     */
    private fun getValueFormat(
        def: Map<String, Any?>,
        basedOnField: Field? = null
    ): String? {
        val validateValueFormat = ValidateValueFormat(errorCollector)
        return when {
            // An explicit format is validated against the base field's base type (null for
            // dimensions) and is returned even if validation reports a problem.
            def["value_format"] != null -> {
                validateValueFormat.validate(
                    format = def["value_format"] as? String,
                    fileAndLineNumber = explore.exploreFileAndLineNumber,
                    type = basedOnField?.type?.baseType
                )
                def["value_format"] as? String
            }
            def["value_format_name"] != null -> {
                // Resolving named formats requires the explore's model to be a ModelFromYaml.
                val valueFormatMap =
                    (explore.model as ModelFromYaml).valueFormatMap
                val valueFormatName = def["value_format_name"] as? String
                val valueFormat = valueFormatMap[valueFormatName]
                if (valueFormat == null) {
                    // The error lists the available names sorted, quoted and comma-separated, so
                    // keys usd and eur become "eur", "usd".
                    errorCollector.addIssueFromTemplate(
                        template = LookmlErrorTemplate.NO_SUCH_NAMED_VALUE_FORMAT,
                        fileAndLineNum = explore.exploreFileAndLineNumber,
                        templateArgs = listOf(
                            valueFormatName ?: "",
                            valueFormatMap
                                .keys
                                .sorted()
                                .joinToString(", ") { "\"$it\"" }
                        )
                    )
                    null
                } else {
                    validateValueFormat.validate(
                        format = valueFormat.formatString,
                        fileAndLineNumber = explore.exploreFileAndLineNumber,
                        type = basedOnField?.type?.baseType
                    )
                    valueFormat.formatString
                }
            }
            else -> {
                // The format is inherited only from a base field; with no base, the result is
                // null.
                basedOnField?.valueFormat
            }
        }
    }
}
