/*
 * Translates model field SQL containing `${...}` references into Calcite row expressions and
 * aggregate calls built on a shared RelBuilder. Construction indexes every field of every explore
 * view once, and toRex expands references recursively into placeholder templates whose operands
 * are the referenced fields' expressions. adaptType then converts the result by field type and
 * requested reference type. toAggCallComponents picks the aggregate function, distinctness,
 * arguments and filters for a measure. parseLookerSql uses the Calcite parser to split an
 * expression into row-level projections and aggregate-level parts. The state shared by these steps
 * is the current input column list (replaced by resetFieldList, which clears the toRex memo), the
 * aggregate pinning flag and several memo caches.
 */
package com.valdavio.algebra

import com.google.common.collect.ImmutableList
import com.google.common.collect.ImmutableMap
import com.valdavio.dialects.HTDialect
import com.valdavio.lookml_common.DateType
import com.valdavio.lookml_common.LookmlObjectTypes.AggregateType
import com.valdavio.lookml_common.LookmlObjectTypes.AggregateType.AVERAGE
import com.valdavio.lookml_common.LookmlObjectTypes.AggregateType.AVERAGE_DISTINCT
import com.valdavio.lookml_common.LookmlObjectTypes.AggregateType.COUNT
import com.valdavio.lookml_common.LookmlObjectTypes.AggregateType.COUNT_DISTINCT
import com.valdavio.lookml_common.LookmlObjectTypes.AggregateType.EXPRESSION
import com.valdavio.lookml_common.LookmlObjectTypes.AggregateType.LIST
import com.valdavio.lookml_common.LookmlObjectTypes.AggregateType.MAX
import com.valdavio.lookml_common.LookmlObjectTypes.AggregateType.MEDIAN
import com.valdavio.lookml_common.LookmlObjectTypes.AggregateType.MEDIAN_DISTINCT
import com.valdavio.lookml_common.LookmlObjectTypes.AggregateType.MIN
import com.valdavio.lookml_common.LookmlObjectTypes.AggregateType.PERCENTILE
import com.valdavio.lookml_common.LookmlObjectTypes.AggregateType.PERCENTILE_DISTINCT
import com.valdavio.lookml_common.LookmlObjectTypes.AggregateType.PERCENT_OF_PREVIOUS
import com.valdavio.lookml_common.LookmlObjectTypes.AggregateType.PERCENT_OF_TOTAL
import com.valdavio.lookml_common.LookmlObjectTypes.AggregateType.ROLLUPABLE_COUNT_DISTINCT
import com.valdavio.lookml_common.LookmlObjectTypes.AggregateType.RUNNING_TOTAL
import com.valdavio.lookml_common.LookmlObjectTypes.AggregateType.SUM
import com.valdavio.lookml_common.LookmlObjectTypes.AggregateType.SUM_DISTINCT
import com.valdavio.lookml_common.LookmlObjectTypes.ConditionDef
import com.valdavio.lookml_common.LookmlObjectTypes.DimensionalizedMeasure
import com.valdavio.lookml_common.LookmlObjectTypes.Explore
import com.valdavio.lookml_common.LookmlObjectTypes.Field
import com.valdavio.lookml_common.LookmlObjectTypes.FieldInPlace
import com.valdavio.lookml_common.LookmlObjectTypes.ReferenceType
import com.valdavio.lookml_common.LookmlObjectTypes.ReferenceType.BOOLEAN
import com.valdavio.lookml_common.LookmlObjectTypes.ReferenceType.DATE
import com.valdavio.lookml_common.LookmlObjectTypes.ReferenceType.DATETIME
import com.valdavio.lookml_common.LookmlObjectTypes.ReferenceType.LATITUDE
import com.valdavio.lookml_common.LookmlObjectTypes.ReferenceType.LONGITUDE
import com.valdavio.lookml_common.LookmlObjectTypes.ReferenceType.NUMBER
import com.valdavio.lookml_common.LookmlObjectTypes.ReferenceType.STRING
import com.valdavio.lookml_common.LookmlObjectTypes.Type
import com.valdavio.lookml_common.LookmlObjectTypes.defaultRefernceTypeForType
import com.valdavio.lookml_common.LookmlUtils
import java.util.TreeMap
import java.util.UUID
import org.apache.calcite.rel.RelNode
import org.apache.calcite.rel.RelShuttleImpl
import org.apache.calcite.rel.type.RelDataType
import org.apache.calcite.rex.RexCall
import org.apache.calcite.rex.RexNode
import org.apache.calcite.rex.RexShuttle
import org.apache.calcite.rex.RexVisitorImpl
import org.apache.calcite.sql.SqlAggFunction
import org.apache.calcite.sql.SqlCall
import org.apache.calcite.sql.SqlCharStringLiteral
import org.apache.calcite.sql.SqlCollation
import org.apache.calcite.sql.SqlDataTypeSpec
import org.apache.calcite.sql.SqlDialect
import org.apache.calcite.sql.SqlDynamicParam
import org.apache.calcite.sql.SqlIdentifier
import org.apache.calcite.sql.SqlIntervalQualifier
import org.apache.calcite.sql.SqlLiteral
import org.apache.calcite.sql.SqlNodeList
import org.apache.calcite.sql.SqlSelectKeyword
import org.apache.calcite.sql.SqlUnresolvedFunction
import org.apache.calcite.sql.`fun`.SqlCaseOperator
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable
import org.apache.calcite.sql.parser.SqlParseException
import org.apache.calcite.sql.parser.SqlParser
import org.apache.calcite.sql.type.SqlTypeName
import org.apache.calcite.tools.FrameworkConfig
import org.apache.calcite.tools.RelBuilder
import org.apache.calcite.util.DateString
import org.apache.calcite.util.NlsString

/**
 * Builds expressions for one explore and request. initialFieldList names the columns of the input
 * relation, in order, so that SQL naming a column can become a direct field reference;
 * explicitSelectAliases, when given, sets the select alias per field name. forNdt and
 * backwardsCompatNdtBehavior decide which fields are rollupable and how yes/no fields are output
 * in SELECT.
 */
open class FieldMap(
    val explore: Explore,
    val request: Request,
    val relBuilder: RelBuilder,
    val htDialect: HTDialect,
    val dialect: SqlDialect,
    val forNdt: Boolean = true,
    initialFieldList: List<String>,
    private val frameworkConfig: FrameworkConfig,
    explicitSelectAliases: Map<String, String>? = null,
    val backwardsCompatNdtBehavior: Boolean = false,
) {

    /**
     * Keyed by fully qualified field name, filled once in init and never changed; lookups are
     * case-sensitive, and Guava's ImmutableMap builder throws on a duplicate field name when
     * built.
     */
    private val fieldNamesToFields: Map<String, FieldInPlace>
    /**
     * True once any field was marked rollupable in init.
     */
    val anyRollupable: Boolean

    /**
     * False only for the first dimensionalized measure of its dimension's group (in view, then
     * field order); e.g. measures a then b over dimension d give a false and b true. A measure
     * whose dimension has no group compares against null and so yields true.
     */
    fun needsDuplicateDimensions(dimensionalizedMeasure: DimensionalizedMeasure) =
        dimensionalizedMeasure != dimMeasuresGroupedByDimension[dimensionalizedMeasure.dimension]?.first()

    /**
     * True when some dimension carries two or more dimensionalized measures, i.e. when
     * needsDuplicateDimensions is true for at least one of them.
     */
    fun hasDuplicateDimensionsInDimensionalizedMeasures() =
        dimMeasuresGroupedByDimension.values.any { it.size > 1 }

    /**
     * Every field name in view order, then field order, matching the iteration order of
     * fieldNamesToFields.
     */
    val fieldNames: List<String>
    /**
     * Column names of the relation currently on the builder; only resetFieldList replaces it.
     */
    var fieldList: List<String> = initialFieldList
        private set
    /**
     * Column name to ordinal. The initial map ignores case, so "ORDER_ID" also finds "order_id";
     * with repeated names the last index wins. resetFieldList replaces it with a case-sensitive
     * map.
     */
    private var fieldIndexLookup: Map<String, Int> = initialFieldList.withIndex()
        .associateTo(TreeMap<String, Int>(String.CASE_INSENSITIVE_ORDER)) { it.value to it.index }

    /**
     * Once set by resetFieldList, SQL is no longer matched against column names; toRex instead
     * resolves fields whose sql equals their own name by ordinal.
     */
    private var fieldsRemapped = false

    init {
        val fieldNameToFieldBuilder = ImmutableMap.builder<String, FieldInPlace>()
        val fieldNamesBuilder = ImmutableList.builder<String>()

        // Rollupable measures exist only for ndt builds outside backward-compatible mode.
        val ndtRollupable = forNdt && !backwardsCompatNdtBehavior

        var anyRollupable = false

        explore.views.forEach { view ->
            view.fields.forEachIndexed { idx, field ->
                val selectAs = explicitSelectAliases?.get(field.name)
                // A contingent aggregate type in the request takes precedence over the type
                // declared on the field.
                val aggType = request.aggregatesWithContingentTypes[field.name]?.aggregateType
                    ?: field.aggregateType
                // AVERAGE, EXPRESSION, and COUNT_DISTINCT only when precision is -1; e.g.
                // COUNT_DISTINCT with precision 1000 is not rollupable.
                val isRollupable = ndtRollupable && (
                        aggType == AVERAGE ||
                        (aggType == COUNT_DISTINCT && field.precision == -1) ||
                        aggType == EXPRESSION)
                anyRollupable = anyRollupable || isRollupable
                // idx is the field's position inside its own view, not across the explore.
                val fieldInPlace = FieldInPlace(field, view, idx, selectAs, isRollupable)
                fieldNameToFieldBuilder.put(field.name, fieldInPlace)
                fieldNamesBuilder.add(field.name)
            }
        }

        fieldNames = fieldNamesBuilder.build()
        fieldNamesToFields = fieldNameToFieldBuilder.build()
        this.anyRollupable = anyRollupable
    }

    /**
     * Switches the builder's column names. The memo has to be cleared because cached expressions
     * hold ordinals into the old column list.
     */
    fun resetFieldList(newFieldList: List<String>) {
        this.fieldList = newFieldList
        fieldsRemapped = true
        fieldIndexLookup = newFieldList.withIndex().associate { it.value to it.index }
        toRexMemo.clear()
    }

    /**
     * While true, black-box wrappers built by toBlackBoxCall carry only the pinner column instead
     * of every input column.
     */
    private var doingAggFieldPinning = false

    /**
     * Runs buildAggsFn with pinning enabled only if the relation on top of the builder stack has a
     * PINNER_FIELD_NAME column. The flag is reset in finally, so it is off again after a normal
     * return or an exception.
     */
    fun <T> withBuildingAggregateContext(buildAggsFn: () -> T) : T {
        val baseRel = relBuilder.peek()
        doingAggFieldPinning = baseRel.rowType.fieldNames.contains(PINNER_FIELD_NAME)
        try {
            return buildAggsFn()
        } finally {
            doingAggFieldPinning = false
        }
    }

    /**
     * Any name containing a dot is treated as already qualified: ("orders", "id") gives
     * "orders.id", while ("orders", "users.id") stays "users.id".
     */
    private fun qualifiedFieldName(viewName: String, variable: String) = if (isQualified(variable)) {
        variable
    } else {
        "$viewName.$variable"
    }

    private fun isQualified(variable: String) = variable.contains('.')

    /**
     * Only before remapping. The trimmed SQL must equal a column name; e.g. " order_id " matches
     * column "ORDER_ID" under the initial case-insensitive map.
     */
    private fun isSqlReferenceToUnderlyingColumn(sql: String) =
        if (!fieldsRemapped) {
            fieldIndexLookup.containsKey(sql.trim())
        } else {
            false
        }

    /**
     * getValue throws for an unknown name, so callers first check with
     * isSqlReferenceToUnderlyingColumn.
     */
    private fun getUnderlyingColumnRef(sql: String) =
        fieldIndexLookup.getValue(sql.trim())

    /**
     * Computed on first use. Groups dimensionalized measures by their dimension name; fields
     * without one fall under "" and are dropped, so every remaining group is non-empty.
     */
    private val dimMeasuresGroupedByDimension by lazy {
        fieldNamesToFields.values.groupBy { it.lookmlField.dimensionalizedMeasure?.dimension ?: "" }
        .mapNotNull { (k, v) ->
            if (k.isEmpty()) null
            else k to v.map { it.lookmlField.dimensionalizedMeasure!! }
        }.toMap()
    }

    /**
     * The requesting field's name is part of the key because that field changes the namespace
     * fallback and the known result type of the templated call.
     */
    private data class RexMemoKey(
        private val viewName: String,
        private val sql: String,
        private val usageContext: UsageContext,
        private val forFieldName: String?)

    /**
     * Holds only templated results; direct column references and single-reference results are
     * rebuilt on every call.
     */
    private val toRexMemo = mutableMapOf<RexMemoKey, RexNode>()

    /**
     * Each `${...}` reference becomes a `${n}` placeholder, and the referenced field's own
     * expression, built recursively, becomes operand n. The result is a black-box templated call,
     * unless the SQL is a single reference or an input column name, in which case that reference
     * is returned directly.
     */
    fun toRex(
        viewName: String,
        sql: String,
        usageContext: UsageContext,
        forField: Field? = null,
    ): RexNode {
        /**
         * The whole SQL names an input column: a plain field reference is returned without
         * templating or memoizing.
         */
        if (isSqlReferenceToUnderlyingColumn(sql)) {
            return relBuilder.field(getUnderlyingColumnRef(sql))
        }
        val memoKey = RexMemoKey(viewName,
                        sql,
                        usageContext,
                        forField?.name)
        toRexMemo[memoKey]?.let { return it }

        /**
         * Equal RexNodes share one index, e.g. "${a} + ${a}" gives template "${0} + ${0}" with one
         * operand; because indexes are assigned from the map size, key order equals index order.
         */
        val operands = mutableMapOf<RexNode, Int>()
        val rexExprSb = StringBuilder()

        // Registers an operand and writes its `${index}` placeholder into the template.
        val forMeAndSelfAddOperand = { rex: RexNode, _: String ->
            val index = operands.getOrPut(rex) { operands.size }
            rexExprSb.append("\${").append(index).append("}")
        }

        /**
         * The first callback receives the literal text between references; the second receives
         * each reference name with its optional reference type.
         */
        LookmlUtils.parseLookerRefs(sql, { text -> rexExprSb.append(text) }) { variable, referenceType ->
            val fieldPosition = try {
                // A reference is first resolved relative to the view whose SQL is being expanded.
                lookupField(qualifiedFieldName(viewName, variable))
            } catch (e: SqlVisitor.InvalidField) {
                // Without a namespace on the requesting field, the original InvalidField is
                // rethrown.
                val namespace = forField?.viewNamespace ?: throw e
                lookupField(qualifiedFieldName(namespace, variable))
            }
            // A reference without a type suffix, to a field that is not yes/no, may be replaced by
            // a direct column reference in the two branches below.
            val isRawColumnRef = referenceType == null &&
                    fieldPosition.lookmlField.type != Type.YESNO
            // After remapping, a field whose sql is its own name is looked up by that name in the
            // new column list.
            if (isRawColumnRef && fieldPosition.lookmlField.sql == fieldPosition.lookmlField.name
                    && fieldsRemapped) {
                // The field's sql is just its own name, so reference the remapped column directly.
                val f = relBuilder.field(fieldOrdinal(fieldPosition.lookmlField.name))
                forMeAndSelfAddOperand(f, fieldPosition.lookmlField.sql)
            } else if (isRawColumnRef && isSqlReferenceToUnderlyingColumn(fieldPosition.lookmlField.sql)) {
                val f = relBuilder.field(getUnderlyingColumnRef(fieldPosition.lookmlField.sql))
                forMeAndSelfAddOperand(f, fieldPosition.lookmlField.sql)
            } else {
                // Otherwise the referenced field is expanded recursively. The context becomes
                // REFERENCE unless filtering, so nested fields are not given SELECT-only
                // conversions such as yes/no strings. A missing reference type falls back to the
                // default for the field's type and aggregate type.
                val rex = toTypedRex(fieldPosition.view.name,
                    fieldPosition.lookmlField.sql,
                    if (usageContext == UsageContext.FILTER) {
                        usageContext
                    } else {
                        UsageContext.REFERENCE
                    },
                    fieldPosition.lookmlField,
                    referenceType
                        ?: defaultRefernceTypeForType(
                            fieldPosition.lookmlField.type,
                            fieldPosition.lookmlField.aggregateType
                        ))
                forMeAndSelfAddOperand(rex, fieldPosition.lookmlField.sql)
            }
        }

        // If the SQL is nothing but a single field reference, return that operand directly.
        findSingleRef(operands, rexExprSb.toString())?.let { return it }
        /**
         * Operands are passed in index order, so `${n}` in the template lines up with list
         * position n.
         */
        val res = toTemplatedCall(rexExprSb.toString(), operands.keys.toList(), forField)
        toRexMemo[memoKey] = res

        return res
    }

    /**
     * Matches templates such as "  ${0} " with exactly one operand; "${0} + 1" is not a single
     * reference and gets templated.
     */
    private fun findSingleRef(operands: Map<RexNode, Int>, sql: String): RexNode? =
        if (operands.size == 1 && singleRefTemplateRegex.matches(sql))
            operands.keys.first()
        else
            null

    /**
     * Cached by digest alone, so the first field seen for a given template decides its type for
     * every later caller. AVERAGE and SUM give NUMBER; otherwise the field's type, or null without
     * a field.
     */
    private fun calculateKnownTypeFromField(forEntityDigest: String, forField: Field?): Type? =
        if (preCalculatedTypesForSql.containsKey(forEntityDigest)) {
            preCalculatedTypesForSql[forEntityDigest]
        } else {
            val type =
                if (forField?.aggregateType != AVERAGE &&
                        forField?.aggregateType != SUM) {
                    forField?.type
                } else {
                    Type.NUMBER
                }
            preCalculatedTypesForSql[forEntityDigest] = type
            type
        }
    /**
     * Null results are cached too; containsKey tells a cached null apart from a missing entry.
     */
    private val preCalculatedTypesForSql = mutableMapOf<String, Type?>()

    /**
     * Only NUMBER fields give the operator a known FLOAT result type; other types leave it
     * untyped.
     */
    private fun toTemplatedCall(sql: String, operands: List<RexNode>, forField: Field?): RexNode {
        val type = calculateKnownTypeFromField(sql, forField)
        val knownType = when (type) {
            Type.NUMBER -> SqlTypeName.FLOAT
            else -> null
        }
        val templatedOp = Calcite.TemplatedSqlAsFunctionOperator(knownType, sql)
        val call = relBuilder.call(templatedOp, operands)
        return toBlackBoxCall(call)
    }

    /**
     * The digest here is the operands' text joined with "::", cached in the same map as templates.
     */
    private fun toAsIs(operands: List<RexNode>, forField: Field?): RexNode {
        val type = calculateKnownTypeFromField(operands.joinToString("::"), forField)
        val op = when (type) {
            Type.NUMBER -> Calcite.NUMBER_AS_IS
            else -> Calcite.UNTYPED_AS_IS
        }
        val call = relBuilder.call(op, operands)
        return toBlackBoxCall(call)
    }

    /**
     * Wraps a black-box call in FIRST, together with the pinner column or all current input
     * columns, returning the call unchanged if FIRST appears anywhere inside it (the visitor is
     * deep).
     */
    private fun toBlackBoxCall(call: RexNode): RexNode {
        // Calls that already contain a FIRST wrapper are returned unchanged.
        val visitor = object : RexVisitorImpl<Unit>(true) {
            var alreadyWrapped = false

            override fun visitCall(call: RexCall): Unit {
                if (call.operator == Calcite.FIRST) {
                    alreadyWrapped = true
                }
                return super.visitCall(call)
            }
        }
        call.accept(visitor)
        if (visitor.alreadyWrapped) {
            return call
        }
        // The wrapped call is always argument 0 of FIRST; input column references follow it.
        val args = mutableListOf(call)
        if (doingAggFieldPinning) {
            args.add(relBuilder.field(PINNER_FIELD_NAME))
        } else {
            args.addAll(relBuilder.fields())
        }

        return relBuilder.call(Calcite.FIRST, args)
    }

    /**
     * True for an AsIsRel, or when any descendant reached through the shuttle has exactly the
     * root's row type.
     */
    private fun hasAsIsRelOrMatchableRowType(rel: RelNode): Boolean {
        if (rel is SqlVisitor.AsIsRel) {
            return true
        }
        val rootRowType = rel.rowType
        var matchesRootRowType = false

        rel.accept(object : RelShuttleImpl() {
            override fun visitChild(parent: RelNode, i: Int, child: RelNode): RelNode {
                if (child.rowType == rootRowType) {
                    matchesRootRowType = true
                }
                return super.visitChild(parent, i, child)
            }
        })
        return matchesRootRowType
    }

    /**
     * Builds the untyped expression first, then applies the field-type conversion.
     */
    fun toTypedRex(viewName: String,
                   sql: String,
                   usageContext: UsageContext,
                   field: Field,
                   referenceType: ReferenceType? = null): RexNode {
        val rex = toRex(viewName, sql, usageContext, field)
        return adaptType(rex, field, usageContext, referenceType)
    }

    /**
     * Uses the field's own sql and view.
     */
    fun fieldPosToTypedRex(
        fieldPos: FieldInPlace,
        usageContext: UsageContext,
        referenceType: ReferenceType? = null
    ) = toTypedRex(fieldPos.view.name, fieldPos.lookmlField.sql, usageContext, fieldPos.lookmlField, referenceType)

    /**
     * Converts an expression to suit the field type, the usage context and the requested reference
     * type. For yes/no, date and location fields, an explicit reference type takes precedence over
     * the usage context.
     */
    fun adaptType(node: RexNode,
                  field: Field,
                  usageContext: UsageContext,
                  referenceType: ReferenceType? = null,
                  ): RexNode {
        return when (field.type) {
            Type.YESNO -> {
                when (referenceType) {
                    // Numeric reference to a yes/no field: CASE gives 1 when true and 0 otherwise.
                    NUMBER -> relBuilder.call(SqlStdOperatorTable.CASE,
                        node,
                        relBuilder.literal(1),
                        relBuilder.literal(0)
                    )
                    STRING -> relBuilder.call(Calcite.TO_YES_NO, node)
                    BOOLEAN -> node
                    else -> null
                }?.let { return it }
                // Filters and references keep the boolean. SELECT in ndt mode casts to boolean
                // when the dialect supports booleans or in compat mode, and emits 1/0 otherwise.
                // Other builds emit yes/no text.
                if (usageContext == UsageContext.FILTER || usageContext == UsageContext.REFERENCE) {
                    node
                } else if (forNdt) {
                    if (htDialect.supportsBooleans() || backwardsCompatNdtBehavior) {
                        turnAsIsToBoolean(node, relBuilder)
                    } else {
                        relBuilder.call(SqlStdOperatorTable.CASE, node, relBuilder.literal(1), relBuilder.literal(0))
                    }
                } else {
                    relBuilder.call(Calcite.TO_YES_NO, node)
                }
            }
            Type.DATE -> {
                // Date fields must carry a dateType; a null one throws here.
                val lookmlDateType = field.dateType!!
                if (lookmlDateType == DateType.DATE_RAW) {
                    node
                } else if ((usageContext != UsageContext.FILTER && referenceType != ReferenceType.FILTER) || lookmlDateType.filterTransformedValue) {
                    val expr = Calcite.makeRollupableDate(
                        relBuilder,
                        node,
                        lookmlDateType,
                        forNdt,
                        htDialect,
                        field.dataType,
                        field.dbTimezone,
                        field.queryTimezone,
                        field.weekOffset,
                        field.fiscalMonthOffset,
                        referenceType)

                    // A DATE reference casts to DATE. Otherwise a timezone conversion is added
                    // when typeRequiresTzConvert holds, passing the db and query timezones as
                    // literals.
                    if (referenceType == DATE) {
                        relBuilder.cast(expr, SqlTypeName.DATE)
                    } else if (typeRequiresTzConvert(referenceType, field)) {
                        relBuilder.call(Calcite.InTzQryToDBOp(htDialect, field.dataType),
                            expr,
                            relBuilder.literal(field.dbTimezone),
                            relBuilder.literal(field.queryTimezone))
                    } else {
                        expr
                    }
                } else {
                    node
                }
            }
            Type.NUMBER -> {
                // Numeric field referenced as a string: cast to VARCHAR.
                if (referenceType == STRING) {
                    relBuilder.cast(node, SqlTypeName.VARCHAR)
                } else {
                    node
                }
            }
            // Latitude and longitude references emit the component SQL text verbatim; a field
            // without component SQLs throws.
            Type.LOCATION -> {
                when (referenceType) {
                    LATITUDE -> {
                        field.componentSqls?.let { componentSqls ->
                            relBuilder.call(Calcite.UNTYPED_AS_IS, relBuilder.literal(componentSqls["sql_latitude"]))
                        } ?: throw AssertionError("Cannot access latitude type without component sqls.")
                    }
                    LONGITUDE -> {
                        field.componentSqls?.let { componentSqls ->
                            relBuilder.call(Calcite.UNTYPED_AS_IS, relBuilder.literal(componentSqls["sql_longitude"]))
                        } ?: throw AssertionError("Cannot access longitude type without component sqls.")
                    }
                    else -> null
                }?.let { return it }
                // A location field can be selected or filtered but not referenced whole.
                if (usageContext == UsageContext.REFERENCE) {
                    throw AssertionError("Cannot directly reference a field of type location.")
                }
                node
            }
            else -> node
        }
    }

    /**
     * Requires a non-null db timezone that differs from the query timezone, then either a DATETIME
     * reference or, in ndt mode, a date type explicitly not filtering on its transformed value.
     * Equal timezones, e.g. both "UTC", always give false.
     */
    private fun typeRequiresTzConvert(referenceType: ReferenceType?, field: Field) =
        if ((field.dbTimezone != field.queryTimezone) && field.dbTimezone != null) {
            if (referenceType == DATETIME) {
                true
            } else if (forNdt && field.dateType?.filterTransformedValue == false) {
                true
            } else {
                false
            }
        } else {
            false
        }

    /**
     * The custom-fields prefix is stripped only when the explore has a custom fields view. An
     * unknown name returns null if allowDne, else throws InvalidField with the name as given.
     */
    fun lookupField(fieldName: String, allowDne: Boolean) : FieldInPlace? {
        val isCustomField = (explore.customFieldsView != null && fieldName.startsWith("__looker_custom_fields."))
        val fieldNameForLkup = if (isCustomField) {
            fieldName.removePrefix("__looker_custom_fields.")
        } else {
            fieldName
        }
        return fieldNamesToFields[fieldNameForLkup] ?:
        if (allowDne) null else throw SqlVisitor.InvalidField(fieldName)
    }

    /**
     * Strict lookup; unknown names throw InvalidField instead of returning null.
     */
    fun lookupField(fieldName: String): FieldInPlace = lookupField(fieldName, false)!!

    /**
     * Builds the aliased select expression for a non-aggregate field. An overrideSqlForSelect is
     * emitted verbatim as a UTF-8 literal instead of expanding the field's sql.
     */
    fun toNamedRex(fieldName: String): RexNode {
        val fieldPosition = lookupField(fieldName);

        // Aggregates are not selected here; a placeholder literal stands in for them.
        if (fieldPosition.lookmlField.aggregateType != null) {
            return relBuilder.literal(1)
        }
        val field = if (fieldPosition.lookmlField.overrideSqlForSelect != null) {
            toAsIs(listOf(makeUnicodeLiteral(fieldPosition.lookmlField.overrideSqlForSelect, relBuilder)),
                fieldPosition.lookmlField)
        } else {
            fieldPosToTypedRex(fieldPosition, UsageContext.SELECT)
        }

        return relBuilder.alias(field, fieldPosition.selectAs)
    }

    /**
     * Unknown names map to -1, one entry per input name.
     */
    fun fieldOrdinals(fieldNames: List<String>): List<Int> {
        return fieldNames.map { this.fieldOrdinal(it) }
    }

    /**
     * Returns -1 when the name is absent from the current column list.
     */
    fun fieldOrdinal(fieldName: String): Int {
        return fieldIndexLookup[fieldName] ?: -1
    }

    /**
     * Returns the aggregate function, its distinct flag and its arguments for a measure.
     * Dimensionalized measures resolve to their underlying measure. Filter conditions are folded
     * into the arguments, or into the symmetric template.
     */
    fun toAggCallComponents(
        p: FieldInPlace,
        overrideInputs: List<RexNode>? = null,
        requiresInlineDimMeasFilter: Boolean = false)
    : Triple<SqlAggFunction, Boolean, List<RexNode>> {
        var op: SqlAggFunction?
        var distinct = false
        // Defaults to the typed expression of the resolved measure's original SQL.
        var aggCallArgs = overrideInputs ?: listOf(aggFieldToRex(p, request))

        // Dimensionalized filters are applied only when non-empty and the caller asks for inline
        // filtering.
        val dimMeasFilters =
            p.lookmlField.dimensionalizedMeasure?.filters
                ?.takeIf { it.isNotEmpty() }
                ?.takeIf { requiresInlineDimMeasFilter }
                ?.let {
                   Aggregators.BaseAggregator.dimMeasFiltersRex(p.lookmlField.dimensionalizedMeasure, this@FieldMap, relBuilder)
                }

        // With inline dimensionalized filtering, the underlying measure's aggregate filter is used
        // instead of the field's own.
        val aggregateFilterCondition =
            if (p.lookmlField.dimensionalizedMeasure != null && requiresInlineDimMeasFilter) {
                lookupField(p.lookmlField.dimensionalizedMeasure!!.measure).lookmlField.sqlAggregateFilterCondition
            } else {
                p.lookmlField.sqlAggregateFilterCondition
            }
        val measFilter =
            aggregateFilterCondition?.let {
                toRex(p.view.name, it, UsageContext.SELECT, null)
            }

        // Both filters present are ANDed; otherwise whichever one exists, or null.
        val aggFilter = if (measFilter != null && dimMeasFilters != null) {
            relBuilder.and(measFilter, dimMeasFilters)
        } else {
            measFilter ?: dimMeasFilters
        }

        // Dimensionalized measures take their aggregation from the underlying measure.
        val resolvedField = resolvedMeasure(p)

        val aggType = request.aggregatesWithContingentTypes[resolvedField.lookmlField.name]?.aggregateType
            ?: resolvedField.lookmlField.aggregateType
        // No aggregate type passes the expression through as-is.
        op = if (aggType == null) {
            Calcite.AS_IS_AGG
        } else {
            when (aggType) {
                COUNT -> {
                    op = SqlStdOperatorTable.COUNT
                    // If our `sql` parameter is "*" while we are issuing a COUNT, this means
                    // we should inspect the filters to see if we need to replace "*" with 1 to avoid
                    // meaningless wild card character COUNTs in case statements
                    if (resolvedField.lookmlField.originalSql == "*") {
                        // With a filter, the argument becomes 1 so the CASE below can null it out.
                        // Without one, COUNT takes no arguments and counts every row.
                        aggCallArgs = if (aggFilter != null) {
                            listOf(relBuilder.literal(1))
                        } else {
                            listOf()
                        }
                    }
                    op
                }
                COUNT_DISTINCT -> {
                    // COUNT_DISTINCT is COUNT with the distinct flag set.
                    op = SqlStdOperatorTable.COUNT
                    distinct = true
                    op
                }
                // These types are passed through as-is.
                RUNNING_TOTAL, PERCENT_OF_TOTAL, PERCENT_OF_PREVIOUS -> Calcite.AS_IS_AGG
                AVERAGE -> SqlStdOperatorTable.AVG
                // SUM0 gives 0 rather than null over no rows.
                SUM -> SqlStdOperatorTable.SUM0
                AVERAGE_DISTINCT, SUM_DISTINCT -> {
                    val (harmonizedOp, newAggCallArgs) = rexifySymmetricAggregate(resolvedField,
                        aggCallArgs,
                        overrideInputs,
                        aggFilter,
                        aggType)

                    // We will intentionally drop aggFilter here becuase it has been folded into the
                    // operation.
                    distinct = true
                    aggCallArgs = newAggCallArgs
                    harmonizedOp
                }
                // The argument is rebuilt from the field's sql as an untyped SELECT expression,
                // replacing the default or override input.
                MEDIAN, LIST, PERCENTILE -> {
                    aggCallArgs = listOf(toRex(p.view.name, resolvedField.lookmlField.sql, UsageContext.SELECT, null))
                    Calcite.AS_IS_AGG
                }
                MEDIAN_DISTINCT, PERCENTILE_DISTINCT -> {
                    aggCallArgs = listOf(toRex(p.view.name, resolvedField.lookmlField.sql, UsageContext.SELECT, null))
                    distinct = true
                    Calcite.AS_IS_AGG
                }
                // Rollupable count distinct accumulates an HLL sketch.
                ROLLUPABLE_COUNT_DISTINCT -> {
                    Calcite.HLL_ACCUMULATE
                }
                MIN -> SqlStdOperatorTable.MIN
                MAX -> SqlStdOperatorTable.MAX
                EXPRESSION -> Calcite.AS_IS_AGG
                // Turtle fields must never reach this method.
                AggregateType.TURTLE -> throw AssertionError("should not call this on a turtle")
            }
        }

        // If there is an aggregate filter, we will need to interject a case statement
        // that will filter out any rows that do not match the requirement.
        if (aggFilter != null
                && op != Calcite.AS_IS_AGG
                && op !is Calcite.TemplatedSqlAsFunctionAgg) {
            // CASE(filter, arg, NULL) nulls out rows failing the filter, and the aggregate ignores
            // the nulls: amounts 5 and 7 with only the first passing sum to 5. Symmetric
            // aggregates skip this because their filter is already in the template.
            assert(aggCallArgs.size == 1) {"Looker-filtered aggregates should always take exactly one argument"}
            aggCallArgs = listOf(relBuilder.call(SqlCaseOperator.INSTANCE, aggFilter, aggCallArgs.first(), relBuilder.literal(null)))
        }
        // Every when branch assigns an operator, so op is non-null here.
        return Triple(op!!, distinct, aggCallArgs)
    }

    /**
     * Convenience form building the complete aliased AggCall for a field.
     */
    fun toAggCall(
        p: FieldInPlace,
        alias: String,
        overrideInputs: List<RexNode>? = null,
        requiresInlineDimMeasFilter: Boolean = false
    ): RelBuilder.AggCall {
        val  (op, distinct, aggCallArgs) =
            toAggCallComponents(p, overrideInputs, requiresInlineDimMeasFilter)
        return toAggCall(op, distinct, alias, aggCallArgs)
    }

    /**
     * A dimensionalized measure resolves strictly to its measure field; other fields resolve to
     * themselves.
     */
    fun resolvedMeasure(fieldInPlace: FieldInPlace): FieldInPlace {
        return if (fieldInPlace.lookmlField.dimensionalizedMeasure != null) {
            lookupField(fieldInPlace.lookmlField.dimensionalizedMeasure!!.measure)
        } else {
            fieldInPlace
        }
    }

    /**
     * Placeholders are ${0} for the measure expression, ${1} for the distinct key and ${2} for the
     * filter. A missing sqlDistinctKey throws.
     */
    private fun rexifySymmetricAggregate(measureField: FieldInPlace,
                                         aggCallArgs: List<RexNode>,
                                         overrideInputs: List<RexNode>?,
                                         aggFilter: RexNode?,
                                         aggType: AggregateType): Pair<SqlAggFunction, List<RexNode>> {
        // Symmetric aggregates are rendered through a dialect-specific SQL template over the
        // measure expression, the distinct key and, optionally, the aggregate filter.
        if (measureField.lookmlField.sqlDistinctKey == null) {
            throw AssertionError("Symmetric aggregates must have sqlDistinctKey")
        }

        // Inputs are the aggregate arguments followed by the distinct key, expanded as SELECT for
        // the measure.
        var extraInputs = aggCallArgs + toRex(measureField.view.name,
                measureField.lookmlField.sqlDistinctKey,
                UsageContext.SELECT, measureField.lookmlField)

        val template = when (aggType) {
            AVERAGE_DISTINCT -> htDialect::sqlAvgDistinct
            SUM_DISTINCT -> htDialect::sqlSumDistinct
            else -> throw AssertionError("Should only pass distinct avg and sum to this method.")
        }

        // The filter is appended to the inputs while the arguments are evaluated, so it sits at
        // index 2 when the template names ${2}.
        var finalTemplate = template(
                "\${0}"
                , "\${1}"
                , measureField.lookmlField.precision
                , if (aggFilter != null) {
                    // In the case that there is an interior agg filter we will need to fold that
                    // into the call.
                    extraInputs += aggFilter
                    "\${2}"
                } else { null }
            )

        // Overridden inputs are limited to as many as the template expects.
        if (overrideInputs != null) {
            // With an override, aggCallArgs already is the override list, so take keeps the whole
            // override list, which must match the placeholders.
            extraInputs = overrideInputs.take(extraInputs.size)
        }

        // The symmetric template is typed as DECIMAL.
        val op = Calcite.TemplatedSqlAsFunctionAgg(SqlTypeName.DECIMAL, finalTemplate)

        return Pair(op, extraInputs)
    }

    /**
     * Applies distinct before the alias; the builder's AggCall is immutable, so each step returns
     * a new one.
     */
    fun toAggCall(
        op: SqlAggFunction,
        distinct: Boolean,
        alias: String,
        aggCallArgs: List<RexNode>): RelBuilder.AggCall {
        var aggCall: RelBuilder.AggCall = relBuilder.aggregateCall(op, aggCallArgs)
        if (distinct) {
            aggCall = aggCall.distinct()
        }
        return aggCall.`as`(alias)
    }

    /**
     * The request's contingent original SQL takes precedence; without either, originalSql!!
     * throws.
     */
    fun aggFieldToRex(fieldPos: FieldInPlace, request: Request): RexNode {
        val resolvedMeas = resolvedMeasure(fieldPos)
        val originalSql =
            request.aggregatesWithContingentTypes[resolvedMeas.lookmlField.name]?.originalSql
                ?: resolvedMeas.lookmlField.originalSql
        return toTypedRex(resolvedMeas.view.name, originalSql!!, UsageContext.SELECT, resolvedMeas.lookmlField)
    }

    /**
     * Unlike toRex, every reference gets a new placeholder, so "${a} > ${a}" becomes "${0} > ${1}"
     * with two operands. Names are looked up exactly as written, without view qualification.
     */
    fun toFilterExpressionConditionRex(conditionSql: String): RexNode {
        val fieldRexesReferenced = mutableListOf<RexNode>()

        val substitutedRefSql = StringBuilder()
        LookmlUtils.parseLookerRefs(conditionSql,
            { text -> substitutedRefSql.append(text) },
            { variable, referenceType ->
                val fieldPos = lookupField(variable)
                substitutedRefSql.append("\${").append(fieldRexesReferenced.size).append("}")
                fieldRexesReferenced.add(fieldPosToTypedRex(fieldPos, UsageContext.FILTER, referenceType))
            })
        return relBuilder.call(Calcite.TemplatedSqlAsBooleanFunctionOperator(substitutedRefSql.toString(), true),
            fieldRexesReferenced)
    }

    /**
     * The condition is expanded against baseView in REFERENCE context.
     */
    fun toGlobalConditionRex(baseView: String, conditionSql: String) =
        toRex(baseView, conditionSql, UsageContext.REFERENCE, null)

    /**
     * Returns null for a field with blank sql; otherwise the field's sql is expanded in FILTER
     * context.
     */
    fun toFilterFieldConditionRex(fieldName: String): RexNode? {
        val p = lookupField(fieldName)
        return if (p.lookmlField.sql.isBlank()) {
            null
        } else toRex(p.view.name, p.lookmlField.sql, UsageContext.FILTER, null)
    }

    /**
     * Builds the field's filter-context expression. Date types that do not filter on the
     * transformed value are then wrapped in a raw-date operator with both timezones. The condition
     * is applied to that expression.
     */
    fun toDimensionalConditionRex(fieldName: String, conditionDef: ConditionDef?): RexNode {
        val p = lookupField(fieldName)
        val fieldRex = fieldPosToTypedRex(p, UsageContext.FILTER)
        val dateType = p.lookmlField.dateType
        val maybeTransformedFieldRex = if (dateType != null && !dateType.filterTransformedValue) {
            val rollupableRawDateOperator = Calcite.RollupAbleRawDate(dateType, p.lookmlField.dataType)
            relBuilder.call(rollupableRawDateOperator,
                fieldRex,
                relBuilder.literal(p.lookmlField.dbTimezone),
                relBuilder.literal(p.lookmlField.queryTimezone))
        } else {
            fieldRex
        }
        return generateConditionRex(p, conditionDef, maybeTransformedFieldRex)
    }

    /**
     * A null definition means no restriction (TRUE). A translated condition is used only if it can
     * roll up; otherwise the definition's SQL is expanded, and a definition without SQL throws.
     */
    private fun generateConditionRex(
        fieldInPlace: FieldInPlace,
        conditionDef: ConditionDef?,
        wrappedFieldRex: RexNode
    ): RexNode {
        return if (conditionDef == null) {
            relBuilder.literal(true)
        } else {
            val translated =
                FilterTranslator.translateConditionDefForField(
                    fieldInPlace.lookmlField,
                    relBuilder,
                    conditionDef,
                    wrappedFieldRex, htDialect)
            translated?.let {
                if(FilterTranslator.conditionDefsCanRollup(conditionDef)) {
                    translated
                } else {
                    null
                }
            } ?:  (
                conditionDef.sql
                    ?: throw AssertionError(
                        "Parsing failed or no filter def passed and no SQL fallback specified."
                    )
                ).let {
                    toRex(fieldInPlace.view.name, it, UsageContext.FILTER, null)
                }
        }
    }

    /**
     * Builds a condition on an aggregated value: rollupable measures are de-rolled, parseable
     * expressions are rebuilt from the aggregate columns, and anything else is read from its
     * current column by ordinal.
     */
    fun toAggregateConditionRex(
        fieldName: String,
        conditionDef: ConditionDef?): RexNode {

        val fieldInPlace = lookupField(fieldName)
        var wasParseableExpressionAgg = false
        val aggFieldRex =
           if (fieldInPlace.isRollupableAgg) {
               RollupableAggs.deRollup(
                   fieldInPlace,
                   relBuilder,
                   this,
                   false)
           } else {
               if (fieldInPlace.lookmlField.aggregateType == EXPRESSION) {
                   try {
                       val rex = when (val parseResult =
                           parseLookerMeasureFieldSql(fieldInPlace, UsageContext.FILTER)) {
                           is LookerSqlParseResult.Agg -> {
                               // A plain aggregate is read from its select alias column.
                               relBuilder.field(fieldInPlace.selectAs)
                           }
                           is LookerSqlParseResult.AggExpression -> {
                               parseResult.rexTemplate.resolve(relBuilder)
                           }
                           else -> {
                               throw CannotParseToRel()
                           }
                       }
                       wasParseableExpressionAgg = true
                       rex
                   } catch (cannotParse: CannotParseToRel) {
                       // Unparseable expressions fall back to their column in the current field
                       // list.
                       relBuilder.field(this.fieldOrdinal(fieldName))
                   }
               } else {
                   relBuilder.field(this.fieldOrdinal(fieldName))
               }
            }

        // An unparseable expression whose sql differs from its original SQL is filtered by the
        // condition's own SQL, which must be present.
        if (conditionDef != null &&
                fieldInPlace.lookmlField.aggregateType == EXPRESSION &&
                !wasParseableExpressionAgg &&
                fieldInPlace.lookmlField.sql != fieldInPlace.lookmlField.originalSql) {
            val sql = conditionDef.sql
                ?: throw AssertionError("No SQL specified for black-box aggregate.")
            return toRex(fieldInPlace.view.name, sql, UsageContext.FILTER, null)
        } else {
            // Same field as fieldInPlace.
            val fp = lookupField(fieldName);
            return generateConditionRex(fp, conditionDef, aggFieldRex)
        }
    }

    /**
     * A null entry records a failed parse, so repeated requests throw again without reparsing.
     */
    private val memoizedParses =
        mutableMapOf<Pair<String, String>, LookerSqlParseResult?>()

    /**
     * Each visitor takes the next id, keeping generated aggregate column names distinct across
     * parses.
     */
    private var parseVisitorCounter = 0

    /**
     * belowAggOnly marks row-level expressions built from dimensions; aboveAggOnly marks results
     * containing aggregates. extractProjects lists row-level inputs, and replaceRexes rebuilds
     * from a replacement list read from currentIndex in that same order.
     */
    sealed class LookerSqlParseResult {
        open val belowAggOnly: Boolean = false
        open val aboveAggOnly: Boolean = false

        open fun extractProjects(): List<RexNode> {
            return listOf()
        }

        open fun replaceRexes(replaceList: List<RexNode>, currentIndex: Int = 0): LookerSqlParseResult {
            return this
        }

        /**
         * A row-level expression; replacement takes the single entry at currentIndex.
         */
        class ProjectRexNode(val rexNode: RexNode,
                             override val belowAggOnly: Boolean): LookerSqlParseResult() {
            override fun extractProjects() = listOf(rexNode)

            override fun replaceRexes(
                replaceList: List<RexNode>,
                currentIndex: Int
            ): LookerSqlParseResult {
                return ProjectRexNode(replaceList[currentIndex], belowAggOnly)
            }
        }
        /**
         * One aggregate call. lookerFieldName is set when it came from a referenced measure; the
         * rebuilt Agg from replaceRexes has none.
         */
        class Agg(
            val sqlAggFunction: SqlAggFunction,
            val isDistinct: Boolean,
            val aggCallArgs: List<RexNode>,
            val lookerFieldName: String? = null,
        ): LookerSqlParseResult() {
            override val aboveAggOnly: Boolean = true

            override fun extractProjects(): List<RexNode> {
                return aggCallArgs
            }

            override fun replaceRexes(
                replaceList: List<RexNode>,
                currentIndex: Int
            ): LookerSqlParseResult {
                // Takes as many entries as there are arguments, e.g. two arguments at index 3 use
                // entries 3 and 4.
                val replacedArgs = replaceList.slice(currentIndex until currentIndex + aggCallArgs.size)

                return Agg(
                    this.sqlAggFunction,
                    this.isDistinct,
                    replacedArgs)
            }
        }

        /**
         * An expression over aggregate columns: the template resolves against a builder whose row
         * has a column for each name in aggsAndNames.
         */
        class AggExpression(
            val rexTemplate: Calcite.ResolvableRexTemplate,
            val aggsAndNames: List<Pair<String, Agg>>,
        ): LookerSqlParseResult() {
            override val aboveAggOnly: Boolean = true

            override fun replaceRexes(
                replaceList: List<RexNode>,
                currentIndex: Int
            ): LookerSqlParseResult {
                // Offset of the current aggregate's arguments within replaceList.
                var counter = currentIndex
                // The offset advances by each aggregate's argument count: aggregates with 1 and 2
                // arguments starting at 0 take entries [0] and [1, 2].
                val replacedAggs = aggsAndNames.map {(name, agg) ->
                    val replacedAgg = agg.replaceRexes(replaceList, counter)
                    Pair(name, replacedAgg as Agg).apply {
                        counter += agg.aggCallArgs.size
                    }
                }
                return AggExpression(
                    this.rexTemplate,
                    replacedAggs
                )
            }

            override fun extractProjects(): List<RexNode> {
                return aggsAndNames.flatMap { it.second.extractProjects() }
            }
        }

        /**
         * A CAST target type: a Calcite type when known, else the raw type name text.
         */
        data class DataType(val relDataType: RelDataType?, val rawTypeString: String?): LookerSqlParseResult()

        /**
         * A bare `*` operand, accepted only as the sole argument of COUNT.
         */
        object Star: LookerSqlParseResult()
    }

    /**
     * Thrown when SQL cannot be expressed as Calcite expressions; callers fall back to black-box
     * handling.
     */
    class CannotParseToRel: Exception()

    /**
     * Each reference is masked as a plain identifier so the Calcite parser accepts the text:
     * "SUM(${amount}) / ${n}" becomes "SUM(<prefix>0) / <prefix>1". The map ignores case because
     * the parser configuration may change identifier case. Parse errors become CannotParseToRel.
     */
    protected open fun parseLookerSqlHelper(sql: String, viewName: String): LookerSqlParseResult  {
        val maskedVars = TreeMap<String, Pair<String, ReferenceType?>>(String.CASE_INSENSITIVE_ORDER)
        val withLookerRefsMasked = StringBuilder()

        // Looker references are replaced by identifiers starting with specialParsePrefix.
        LookmlUtils.parseLookerRefs(sql,
            { text -> withLookerRefsMasked.append(text) },
            { variable, referenceType ->
                val maskedName = specialParsePrefix + maskedVars.size
                maskedVars[maskedName] = Pair(variable, referenceType)
                withLookerRefsMasked.append(maskedName)
            })

        val parser = SqlParser.create(withLookerRefsMasked.toString(), frameworkConfig.parserConfig)
        val fragment = try {
            parser.parseExpression()
        } catch (e: SqlParseException) {
            throw CannotParseToRel()
        }

        return fragment.accept(LookerSqlParseVisitor(maskedVars, viewName))
    }

    /**
     * Converts a parsed SQL tree bottom-up into a LookerSqlParseResult, using the enclosing
     * FieldMap's builder and field lookup.
     */
    internal inner class LookerSqlParseVisitor(
        private val maskedVars: Map<String, Pair<String, ReferenceType?>>,
        private val viewName: String
    ): org.apache.calcite.sql.util.SqlVisitor<LookerSqlParseResult> {
        private val parseId = parseVisitorCounter++
        private var referenceId = 0
        val fieldMap: FieldMap get() = this@FieldMap

        /**
         * Visits operands first, skipping null ones. Standard aggregates are found by operator
         * name, and unresolved single-name functions are wrapped unquoted. Multi-part function
         * names throw.
         */
        override fun visit(call: SqlCall): LookerSqlParseResult {
            val childResults = call.operandList.mapNotNull { operand ->
                operand?.accept(this)
            }
            val aggFunction = stdAggFunctionLookup[call.operator.toString()]
            val operator =
                aggFunction
                    ?: if (call.operator is SqlUnresolvedFunction) {
                        val ident = (call.operator as SqlUnresolvedFunction).sqlIdentifier
                        if (ident != null && ident.names.size != 1) {
                            throw CannotParseToRel()
                        } else {
                            Calcite.UnquotedUnresolvedFunction(call.operator as SqlUnresolvedFunction)
                        }
                    } else {
                        call.operator
                    }

            return if (aggFunction != null) {
                val isDistinct = call.functionQuantifier?.value == SqlSelectKeyword.DISTINCT
                // COUNT(*) becomes a COUNT with no arguments.
                if (childResults.size == 1 && childResults.first() is LookerSqlParseResult.Star &&
                    call.operator.toString().equals("COUNT", ignoreCase = true)) {
                    LookerSqlParseResult.Agg(aggFunction, false, listOf(), null)
                } else if (childResults.all { it is LookerSqlParseResult.ProjectRexNode }) {
                    LookerSqlParseResult.Agg(
                        aggFunction,
                        isDistinct,
                        childResults.map { (it as LookerSqlParseResult.ProjectRexNode).rexNode },
                        null
                    )
                } else {
                    throw CannotParseToRel()
                }
            } else if (childResults.any { it.aboveAggOnly }) {
                if (childResults.any { it.belowAggOnly }) {
                    // Cannot express records that have mixed aggregation behavior into a single RexCall
                    throw CannotParseToRel()
                } else {
                    var typString: RelDataType? = null
                    var sqlOperator = operator
                    val aggsAndNames = mutableListOf<Pair<String, LookerSqlParseResult.Agg>>()
                    val rexArgs = childResults.map { result ->
                        when (result) {
                            is LookerSqlParseResult.Agg -> {
                                // A referenced measure is read from its select alias; an inline
                                // aggregate gets a generated name unique per parse and reference.
                                val aggColName =
                                    result.lookerFieldName?.let { lookupField(it).selectAs }
                                        ?: "${specialParsePrefix}_${parseId}_${referenceId++}"
                                aggsAndNames.add(Pair(aggColName, result))
                                aggColName
                            }
                            is LookerSqlParseResult.AggExpression -> {
                                aggsAndNames.addAll(result.aggsAndNames)
                                result.rexTemplate
                            }
                            is LookerSqlParseResult.ProjectRexNode -> {
                                result.rexNode
                            }
                            is LookerSqlParseResult.Star -> {
                                throw CannotParseToRel()
                            }
                            is LookerSqlParseResult.DataType -> {
                                // Inside a CAST, a known type is set on the template; a raw type
                                // name becomes SIMPLE_CAST with the type text emitted verbatim.
                                if (call.operator == SqlStdOperatorTable.CAST) {
                                    typString = result.relDataType
                                    if (result.relDataType != null) {
                                        null
                                    } else {
                                        sqlOperator = Calcite.SIMPLE_CAST
                                        relBuilder.call(Calcite.UNTYPED_AS_IS, relBuilder.literal(result.rawTypeString))
                                    }
                                } else {
                                    throw CannotParseToRel()
                                }
                            }
                        }
                    }.mapNotNull { it }

                    // With a CAST type, e.g. CAST(SUM(x) AS type), the template carries that type;
                    // otherwise an ordinary call template, e.g. SUM(x) / 2 becoming DIVIDE(column,
                    // 2).
                    val expr = typString?.let {
                        LookerSqlParseResult.AggExpression(
                            Calcite.RexCallTemplate.makeTypedCall(sqlOperator, rexArgs, it),
                            aggsAndNames)
                    } ?: LookerSqlParseResult.AggExpression(
                        Calcite.RexCallTemplate.makeCall(sqlOperator, *rexArgs.toTypedArray()),
                        aggsAndNames)

                    expr
                }
            } else if (childResults.none { it.aboveAggOnly }) {
                // The result is row-level if any operand is.
                val belowAggOnly = childResults.any { it.belowAggOnly }
                // A CAST at row level: a known type casts directly, "VARCHAR" casts to VARCHAR,
                // and any other type name is emitted verbatim via SIMPLE_CAST.
                if (childResults.size == 2 &&
                    childResults[0] is LookerSqlParseResult.ProjectRexNode &&
                    childResults.last() is LookerSqlParseResult.DataType) {
                    if (operator != SqlStdOperatorTable.CAST) {
                        throw CannotParseToRel()
                    }

                    val dType = childResults.last() as LookerSqlParseResult.DataType
                    val toCast = (childResults[0] as LookerSqlParseResult.ProjectRexNode).rexNode
                    val rex = if (dType.relDataType != null) {
                        relBuilder.cast(toCast, dType.relDataType.sqlTypeName)
                    } else if (dType.rawTypeString == "VARCHAR") {
                        relBuilder.cast(toCast, SqlTypeName.VARCHAR)
                    } else {
                        val castTo = relBuilder.call(Calcite.UNTYPED_AS_IS, relBuilder.literal(dType.rawTypeString))
                        relBuilder.call(Calcite.SIMPLE_CAST, toCast, castTo)
                    }
                    LookerSqlParseResult.ProjectRexNode(rex, belowAggOnly)
                } else if(childResults.all { it is LookerSqlParseResult.ProjectRexNode }) {
                    // Any other operator over row-level operands becomes an ordinary call.
                    val callTemplate = relBuilder.call(operator,
                        childResults.map { (it as LookerSqlParseResult.ProjectRexNode).rexNode })

                    LookerSqlParseResult.ProjectRexNode(callTemplate, belowAggOnly)
                } else {
                    throw CannotParseToRel()
                }
            } else {
                throw CannotParseToRel()
            }
        }

        /**
         * A single-element list is unwrapped; any other size is rejected.
         */
        override fun visit(nodeList: SqlNodeList): LookerSqlParseResult {
            return if (nodeList.size == 1) {
                nodeList.first().accept(this)
            } else {
                throw CannotParseToRel()
            }
        }

        /**
         * Only masked references and `*` are accepted; any other bare identifier throws.
         */
        override fun visit(id: SqlIdentifier): LookerSqlParseResult {
            // Multi-part identifiers are not supported.
            if (id.names.size > 1) {
                throw CannotParseToRel()
            }
            val idVal = id.names.first()
            return if (idVal.startsWith(specialParsePrefix, true)) {
                // Masks are found case-insensitively, in case the parser changed their case.
                val (localFieldName, referenceType) = maskedVars.getValue(idVal)
                val fieldName = qualifiedFieldName(viewName, localFieldName)
                val fieldPos = lookupField(fieldName)
                // A referenced measure becomes an aggregate result. An EXPRESSION measure is
                // parsed recursively in its own view, and other measures become an Agg tagged with
                // the field name.
                if (fieldPos.lookmlField.aggregateType != null) {
                    val aggLikeResult = if (fieldPos.lookmlField.aggregateType == EXPRESSION) {
                        parseLookerSql(fieldPos.lookmlField.originalSql!!, fieldPos.view.name)
                    } else {
                        val (aggFunc, isDistinct, aggCallArgs) = toAggCallComponents(fieldPos, null, false)
                        LookerSqlParseResult.Agg(aggFunc, isDistinct, aggCallArgs, fieldPos.lookmlField.name)
                    }

                    if (referenceType == null) {
                        aggLikeResult
                    } else {
                        // With a reference type, the aggregate is named by the qualified field
                        // name, and the template adapts its type when resolved.
                        val aggs = if (aggLikeResult is LookerSqlParseResult.Agg) {
                            listOf(Pair(fieldName, aggLikeResult))
                        } else {
                            (aggLikeResult as LookerSqlParseResult.AggExpression).aggsAndNames
                        }

                        val resolvable =
                            Calcite.LambdaRexTemplate { relBuilder: RelBuilder ->
                                val aggRex = if (aggLikeResult is LookerSqlParseResult.Agg) {
                                    relBuilder.field(fieldName)
                                } else {
                                    (aggLikeResult as LookerSqlParseResult.AggExpression).rexTemplate.resolve(relBuilder)
                                }
                                adaptType(aggRex, fieldPos.lookmlField, UsageContext.REFERENCE, referenceType)
                            }
                        LookerSqlParseResult.AggExpression(resolvable, aggs)
                    }
                } else {
                    // A dimension becomes a typed row-level expression, defaulting its reference
                    // type from the field.
                    val fp = lookupField(fieldName)
                    val typedReferenceType = referenceType
                        ?: defaultRefernceTypeForType(
                            fp.lookmlField.type,
                            fp.lookmlField.aggregateType
                        )
                    val resultRex = fieldPosToTypedRex(fp, UsageContext.REFERENCE, typedReferenceType)
                    LookerSqlParseResult.ProjectRexNode(resultRex, true)
                }
            } else if (id.isStar) {
                LookerSqlParseResult.Star
            } else {
                throw CannotParseToRel()
            }
        }

        /**
         * Only the type name text is kept; relDataType is always null here, so CAST handling uses
         * the raw string.
         */
        override fun visit(type: SqlDataTypeSpec): LookerSqlParseResult {
            val typeName = type.typeName.toString()
            SqlTypeName.get(typeName)
            return LookerSqlParseResult.DataType(null, typeName)
        }

        /**
         * Dynamic parameters cannot be represented and are rejected.
         */
        override fun visit(param: SqlDynamicParam): LookerSqlParseResult {
            throw CannotParseToRel()
        }

        /**
         * Interval qualifiers are rejected as well.
         */
        override fun visit(intervalQualifier: SqlIntervalQualifier): LookerSqlParseResult {
            throw CannotParseToRel()
        }

        /**
         * String literals take their Java string value. NULL is emitted verbatim as text, and
         * dates use a date literal. Literals are not belowAggOnly, so they can mix with
         * aggregates.
         */
        override fun visit(literal: SqlLiteral): LookerSqlParseResult {
            val value = if (literal is SqlCharStringLiteral) {
                literal.getValueAs(String::class.java)
            } else {
                literal.value
            }
            val rex = when (value) {
                null ->  relBuilder.call(Calcite.UNTYPED_AS_IS, relBuilder.literal("NULL"))
                is DateString ->relBuilder.rexBuilder.makeDateLiteral(value)
                else -> relBuilder.literal(value)
            }
            return LookerSqlParseResult.ProjectRexNode(rex, false)
        }
    }

    /**
     * Memoized by SQL and view. A cached failure throws a new CannotParseToRel; a new failure is
     * cached as null before being rethrown.
     */
    fun parseLookerSql(sql: String, viewName: String): LookerSqlParseResult {
        val memoKey = Pair(sql, viewName)
        if (memoizedParses.containsKey(memoKey)) {
            memoizedParses[memoKey]?.let {
                return it
            } ?: throw CannotParseToRel()
        } else {
            try {
                val value = parseLookerSqlHelper(sql, viewName)
                memoizedParses[memoKey] = value
                return value
            } catch (cnp: CannotParseToRel) {
                memoizedParses[memoKey] = null
                throw cnp
            }
        }
    }

    /**
     * Parses a measure's original SQL (originalSql!! throws without one) and arranges for the
     * result to be type-adapted for usageContext. Plain aggregates become AggExpressions so the
     * adaptation can run on the aggregate column.
     */
    fun parseLookerMeasureFieldSql(
        fieldPos: FieldInPlace,
        usageContext: UsageContext = UsageContext.SELECT,
    ): LookerSqlParseResult {
        val parsed = parseLookerSql(fieldPos.lookmlField.originalSql!!, fieldPos.view.name)
        return when (parsed) {
            is LookerSqlParseResult.ProjectRexNode ->
                LookerSqlParseResult.ProjectRexNode(
                    adaptType(parsed.rexNode, fieldPos.lookmlField, usageContext),
                    parsed.belowAggOnly)
            is LookerSqlParseResult.Agg -> {
                // The column name is the measure's own name when present, else the prefix, "__"
                // and the field's select alias.
                val nameForAgg = parsed.lookerFieldName ?: "${specialParsePrefix}__${fieldPos.selectAs}"
                // Make sure we adapt the type.
                val template = Calcite.LambdaRexTemplate { relBuilder: RelBuilder ->
                    val fieldRef = relBuilder.field(nameForAgg)
                    // Resolving the template reads the aggregate column by name, so that column
                    // must be in the builder's row.
                    adaptType(fieldRef, fieldPos.lookmlField, usageContext)
                }
                LookerSqlParseResult.AggExpression(
                    template, listOf(nameForAgg to parsed))
            }
            is LookerSqlParseResult.AggExpression ->  {
                // The existing template is resolved first, then adapted.
                val newTemplate = Calcite.LambdaRexTemplate { relBuilder: RelBuilder  ->
                    adaptType(parsed.rexTemplate.resolve(relBuilder), fieldPos.lookmlField, usageContext)
                }
                LookerSqlParseResult.AggExpression(newTemplate, parsed.aggsAndNames)
            }
            else -> { // Other results are returned unchanged.
                // DataType and Star results pass through unchanged.
                parsed
            }
        }
    }

    companion object {
        /**
         * Standard aggregate operators keyed by their printed name, e.g. "SUM" or "COUNT", built
         * on first use; the lookup is case-sensitive.
         */
        val stdAggFunctionLookup: Map<String, SqlAggFunction> by lazy {
            SqlStdOperatorTable.instance().operatorList
                .filterIsInstance<SqlAggFunction>().map { it.toString() to it }.toMap()
        }

        // Random prefix used for masked Looker references and generated aggregate column names.
        val specialParsePrefix = ("m" + UUID.randomUUID().toString().replace("-", "").substring(0, 12))

        /**
         * Fixed per class load: "__pin_" plus the first 8 hex digits of a random UUID, which
         * contain no dash.
         */
        val PINNER_FIELD_NAME = "__pin_${UUID.randomUUID().toString().substring(0,8)}"

        // Matches a template that is a single `${n}` reference, optionally surrounded by whitespace.
        val singleRefTemplateRegex = "\\s*\\$\\{\\d+}\\s*".toRegex()

        /**
         * Matches only word characters and dots with optional surrounding whitespace: " orders.id
         * " matches, "a + b" does not.
         */
        val simpleIdentifierSqlRegex = "^\\s*[.\\w]+\\s*$".toRegex()

        /**
         * Builds a character literal in UTF-8 with implicit collation.
         */
        fun makeUnicodeLiteral(str: String, relBuilder: RelBuilder): RexNode {
            return relBuilder.rexBuilder.makeCharLiteral(NlsString(str, "UTF-8", SqlCollation.IMPLICIT))
        }

        /**
         * Only the outermost call is examined, because visitCall does not visit its operands. A
         * non-boolean call is cast to BOOLEAN, and non-call nodes such as input references pass
         * through unchanged.
         */
        fun turnAsIsToBoolean(rexNode: RexNode, relBuilder: RelBuilder): RexNode =
            rexNode.accept(object : RexShuttle() {
                override fun visitCall(call: RexCall): RexNode =
                    if (call.type.sqlTypeName == SqlTypeName.BOOLEAN) {
                        call
                    } else {
                        relBuilder.cast(call, SqlTypeName.BOOLEAN)
                    }
            })
    }
}
