/*
 * Defines custom Calcite operators and aggregate functions whose unparse methods emit
 * dialect-specific SQL, plus helpers that build RexNode trees for date, timezone and rollup
 * handling. Date handling goes through makeRollupableDate: a raw column is converted to a
 * timestamp by a datatype-specific operator, optionally wrapped in a timezone conversion, then
 * wrapped in a DateOperatorWithRollupability whose variants (forGroupBy, withTypesPreserved,
 * forReTransform, rollupableSubselect) are picked later. At SQL generation time many operators
 * render their first operand to a string, often through prettyWriter, and pass it to an HTDialect
 * method, so the final text comes from the dialect rather than from Calcite. RexCallTemplate and
 * its siblings put off building RexNodes until a RelBuilder with the right input exists, while
 * RelPartition and the explicit-alias types wrap RelNodes and forward their behavior.
 */
package com.valdavio.algebra

import com.valdavio.dialects.HTDialect
import com.valdavio.lookml_common.DateType
import com.valdavio.lookml_common.LookmlObjectTypes
import com.valdavio.lookml_common.LookmlUtils
import java.util.Objects
import org.apache.calcite.plan.Convention
import org.apache.calcite.plan.RelDigest
import org.apache.calcite.plan.RelOptCluster
import org.apache.calcite.plan.RelOptCost
import org.apache.calcite.plan.RelOptPlanner
import org.apache.calcite.plan.RelOptTable
import org.apache.calcite.plan.RelTraitSet
import org.apache.calcite.rel.RelNode
import org.apache.calcite.rel.RelShuttle
import org.apache.calcite.rel.RelVisitor
import org.apache.calcite.rel.RelWriter
import org.apache.calcite.rel.core.AggregateCall
import org.apache.calcite.rel.core.CorrelationId
import org.apache.calcite.rel.core.JoinRelType
import org.apache.calcite.rel.core.TableScan
import org.apache.calcite.rel.logical.LogicalValues
import org.apache.calcite.rel.metadata.Metadata
import org.apache.calcite.rel.metadata.RelMetadataQuery
import org.apache.calcite.rel.type.RelDataType
import org.apache.calcite.rel.type.RelDataTypeFactory
import org.apache.calcite.rel.type.RelProtoDataType
import org.apache.calcite.rex.RexBuilder
import org.apache.calcite.rex.RexCall
import org.apache.calcite.rex.RexLiteral
import org.apache.calcite.rex.RexNode
import org.apache.calcite.rex.RexShuttle
import org.apache.calcite.sql.SqlAggFunction
import org.apache.calcite.sql.SqlCall
import org.apache.calcite.sql.SqlFunction
import org.apache.calcite.sql.SqlFunctionCategory
import org.apache.calcite.sql.SqlIdentifier
import org.apache.calcite.sql.SqlInternalOperator
import org.apache.calcite.sql.SqlKind
import org.apache.calcite.sql.SqlLiteral
import org.apache.calcite.sql.SqlNode
import org.apache.calcite.sql.SqlOperator
import org.apache.calcite.sql.SqlOperatorBinding
import org.apache.calcite.sql.SqlPostfixOperator
import org.apache.calcite.sql.SqlSelectKeyword
import org.apache.calcite.sql.SqlSyntax
import org.apache.calcite.sql.SqlUnresolvedFunction
import org.apache.calcite.sql.SqlUtil
import org.apache.calcite.sql.SqlWriter
import org.apache.calcite.sql.`fun`.SqlBetweenOperator
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable
import org.apache.calcite.sql.pretty.SqlPrettyWriter
import org.apache.calcite.sql.type.InferTypes
import org.apache.calcite.sql.type.OperandTypes
import org.apache.calcite.sql.type.ReturnTypes
import org.apache.calcite.sql.type.SqlTypeName
import org.apache.calcite.tools.RelBuilder
import org.apache.calcite.util.Litmus
import org.apache.calcite.util.Optionality
import org.apache.commons.codec.digest.DigestUtils
import org.apiguardian.api.API
import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf
import org.checkerframework.dataflow.qual.Pure

/**
 * Holder for shared operator instances and factory helpers; the operator classes keep dialect and
 * type settings as constructor state, and several helpers compare operators by type (is
 * InTzDBToQryOp, is DateOperatorWithRollupability) to recognise trees built here.
 */
object Calcite {

    /**
     * Used as the left precedence of First and ROWNUM.
     */
    const val MAX_PRECEDENCE = 1024

    /**
     * Writes its operands one after another with no separators or function name, so a call can mix
     * raw SQL text (as literals) with column references and nested calls; the constructor type
     * decides what the call reports as its return type.
     */
    class AsIsOperator(private val sqlTypeName: SqlTypeName?) :
        SqlInternalOperator(
            "asIs",
            SqlKind.OTHER,
            // Same precedence as the AS operator
            SqlStdOperatorTable.AS.leftPrec,
            true,
            ReturnTypes.ARG0,
            null,
            OperandTypes.VARIADIC,
        ) {
        /**
         * ReturnTypes.ARG0 given to the superclass is overridden here: a non-null sqlTypeName
         * yields that type as nullable (NUMBER_AS_IS gives nullable FLOAT), and null yields the
         * factory's unknown type whatever the operands are.
         */
        override fun inferReturnType(opBinding: SqlOperatorBinding): RelDataType {
            return sqlTypeName?.let {
                createNullableType(it, opBinding.typeFactory)
            } ?: opBinding.typeFactory.createUnknownType()
        }

        /**
         * Literals are printed through writer.literal using their string value, so their text is
         * not quoted as a SQL string; identifiers and calls are unparsed normally at the caller's
         * precedences. Any other node kind, such as a node list, raises AssertionError.
         */
        override fun unparse(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
            call.operandList.forEach { operand ->
                when (operand) {
                    is SqlLiteral -> writer.literal(operand.getValueAs(String::class.java))
                    is SqlIdentifier, is SqlCall -> operand.unparse(writer, leftPrec, rightPrec)
                    else -> throw AssertionError(operand)
                }
            }
        }
    }

    /**
     * Reports the unknown type, so callers must not rely on its return type.
     */
    val UNTYPED_AS_IS = AsIsOperator(null)

    /**
     * Reports nullable FLOAT, whatever the operands are.
     */
    val NUMBER_AS_IS = AsIsOperator(SqlTypeName.FLOAT)

    /**
     * Reports nullable BOOLEAN.
     */
    val BOOLEAN_AS_IS = AsIsOperator(SqlTypeName.BOOLEAN)

    /**
     * Gives a fresh writer with the outer writer's dialect and parenthesis setting, so an operand
     * can be rendered to a standalone string and spliced into text built by HTDialect without
     * being written into the outer writer first.
     */
    fun prettyWriter(writer: SqlWriter): SqlPrettyWriter =
        SqlPrettyWriter(
            SqlPrettyWriter.config()
                .withDialect(writer.dialect)
                .withAlwaysUseParentheses(writer.isAlwaysUseParentheses),
        )

    /**
     * Renders only its first operand; any further operands stay in the call tree but never reach
     * the SQL. It is open so MASK_CONSTANT can be a separate instance that renders the same way.
     */
    open class First : SqlInternalOperator(
        "lookerFirst",
        SqlKind.OTHER,
        MAX_PRECEDENCE,
        true,
        ReturnTypes.ARG0,
        null,
        OperandTypes.VARIADIC,
    ) {
        override fun unparse(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
            // An empty operand list makes first() throw NoSuchElementException.
            call.operandList.first().unparse(writer, leftPrec, rightPrec)
        }
    }

    val FIRST = First()

    /**
     * An anonymous subclass instance, so reference comparisons can tell it apart from FIRST
     * although both print only the first operand.
     */
    val MASK_CONSTANT: First = object : First() {}

    /**
     * Array aggregation whose text depends on the dialect: desc sets the direction of the optional
     * order key, and excludeNulls picks a dialect-specific way to drop nulls. The return type is
     * an array of unknown element type.
     */
    class ArrayAgg(
        val desc: Boolean,
        private val excludeNulls: Boolean,
        private val htDialect: HTDialect,
    ) : SqlAggFunction(
        "ARRAY_AGG",
        null,
        SqlKind.OTHER,
        null,
        null,
        null,
        SqlFunctionCategory.USER_DEFINED_FUNCTION,
        false,
        false,
        Optionality.FORBIDDEN,
    ) {
        override fun inferReturnType(opBinding: SqlOperatorBinding): RelDataType = opBinding.typeFactory
            .createArrayType(opBinding.typeFactory.createUnknownType(), -1)

        /**
         * Builds the text in three layers: an optional null-removing opener, the ARRAY_AGG body
         * with optional DISTINCT, IGNORE NULLS and ordering, then the matching closer. With
         * excludeNulls, desc false and operands x, y: isPostgres gives ARRAY_REMOVE(ARRAY_AGG(x
         * ORDER BY y ASC), NULL); isBigQuery gives COALESCE(ARRAY_AGG(x IGNORE NULLS ORDER BY y
         * ASC), []); isPresto gives FILTER(ARRAY_AGG(x ORDER BY y ASC), x -> x IS NOT NULL). Any
         * other dialect gives ARRAY_AGG(x) WITHIN GROUP (ORDER BY y ASC) and adds no null
         * handling.
         */
        override fun unparse(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
            // A null quantifier counts as not DISTINCT.
            val distinct = call.functionQuantifier
                ?.value == SqlSelectKeyword.DISTINCT
            // These flags are tested again when writing the closers at the end, so each opener
            // below must stay paired with its closer.
            val isPostgres = Dialects.isPostgres(htDialect)
            val isPresto = (
                htDialect.dialectName() == "presto" ||
                    (htDialect.dialectName() == "athena") ||
                    (htDialect.dialectName() == "prestosql") ||
                    (htDialect.dialectName() == "trino")
                )
            val isBigQuery = htDialect.dialectName() == "bigquery_standard_sql"
            if (isPostgres && excludeNulls) {
                writer.print("ARRAY_REMOVE(")
            } else if (isBigQuery && excludeNulls) {
                writer.print("COALESCE(")
            } else if (isPresto && excludeNulls) {
                writer.print("FILTER(")
            }
            writer.print("ARRAY_AGG(")
            if (distinct) {
                writer.print("DISTINCT ")
            }
            // Operand 0 is the aggregated value; operand 1, when present, is the order key, and
            // any operands after it are not written.
            call.operandList.first().unparse(writer, leftPrec, rightPrec)
            // IGNORE NULLS goes right after the argument and before any inline ORDER BY, inside
            // the ARRAY_AGG parentheses.
            if (excludeNulls && isBigQuery) {
                writer.print(" IGNORE NULLS")
            }
            if (call.operandList.size > 1) {
                // The order key is turned into a plain string with the writer's dialect and
                // printed as-is, so it is not re-parenthesised by the outer writer's precedence
                // rules.
                val orderByField = call.operandList[1].toSqlString(writer.dialect).sql
                val sortDirection = if (desc) "DESC" else "ASC"
                /*
                 * Ordering either happens at the end or inside.
                 */
                if (isPostgres || isBigQuery || isPresto) {
                    writer.print(" ORDER BY $orderByField $sortDirection")
                    writer.print(")")
                } else {
                    writer.print(")")
                    writer.print(" WITHIN GROUP (ORDER BY $orderByField $sortDirection)")
                }
            } else {
                writer.print(")")
            }
            // Closes exactly the wrapper opened above for the same flag combination; without
            // excludeNulls nothing more is printed.
            if (isPostgres && excludeNulls) {
                writer.print(", NULL)")
            } else if (isPresto && excludeNulls) {
                writer.print(", x -> x IS NOT NULL)")
            } else if (isBigQuery && excludeNulls) {
                writer.print(", [])")
            }
        }

        companion object {
            /**
             * The order key travels as the second argument, so more than one argument means the
             * call is ordered; this matches the size check in unparse.
             */
            fun hasOrderBy(aggCall: AggregateCall): Boolean {
                return aggCall.argList.size > 1
            }
        }
    }

    /**
     * Function-style operator with precedence 0 that always reports VARCHAR; the constructor
     * argument is the name printed, and no operand checks are set.
     */
    class ToJsonOperator(funcName: String) : SqlOperator(
        funcName,
        SqlKind.OTHER,
        0,
        false,
        ReturnTypes.explicit(SqlTypeName.VARCHAR),
        null,
        null,
    ) {
        /**
         * FUNCTION syntax makes the default unparse print name(arg, ...).
         */
        override fun getSyntax(): SqlSyntax {
            return SqlSyntax.FUNCTION
        }
    }

    /**
     * Both instances behave the same and differ only in the function name written.
     */
    val TO_JSON = ToJsonOperator("TO_JSON")
    val TO_JSON_STRING = ToJsonOperator("TO_JSON_STRING")

    /**
     * Array slice whose text depends on the dialect; it reports an array of unknown element type.
     */
    class ArraySlice(private val htDialect: HTDialect) : SqlOperator(
        "ARRAY_SLICE",
        SqlKind.OTHER,
        0,
        false,
        null,
        null,
        null,
    ) {
        override fun inferReturnType(opBinding: SqlOperatorBinding): RelDataType = opBinding.typeFactory
            .createArrayType(opBinding.typeFactory.createUnknownType(), -1)

        // For the four dialect names checked here the function is written as SLICE, otherwise as
        // ARRAY_SLICE; the default function-syntax unparse uses this name.
        override fun getName(): String {
            return if (htDialect.dialectName() == "presto" || (htDialect.dialectName() == "athena") || (
                    htDialect.dialectName() == "prestosql"
                    ) ||
                (htDialect.dialectName() == "trino")
            ) {
                "SLICE"
            } else {
                super.getName()
            }
        }

        override fun getSyntax(): SqlSyntax {
            return SqlSyntax.FUNCTION
        }

        // When Dialects.isPostgres holds, writes subscript syntax, so operands a, 1, 3 become
        // (a)[1:3]; this branch needs at least three operands. Other dialects fall back to name(a,
        // 1, 3) with the name from getName.
        override fun unparse(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
            if (Dialects.isPostgres(htDialect)) {
                writer.print("(")
                call.operandList[0].unparse(writer, leftPrec, rightPrec)
                writer.print(")[")
                call.operandList[1].unparse(writer, leftPrec + 1, rightPrec + 1)
                writer.print(":")
                call.operandList[2].unparse(writer, leftPrec + 1, rightPrec + 1)
                writer.print("]")
            } else {
                super.unparse(writer, call, leftPrec, rightPrec)
            }
        }
    }

    /**
     * Aggregate that always reports BINARY; with no unparse override it is written through the
     * default aggregate syntax under its name.
     */
    val HLL_COMBINE: SqlAggFunction = object : SqlAggFunction(
        "HLL_COMBINE",
        null,
        SqlKind.OTHER_FUNCTION,
        ReturnTypes.explicit(SqlTypeName.BINARY),
        null,
        null,
        SqlFunctionCategory.USER_DEFINED_FUNCTION,
        false,
        false,
        Optionality.FORBIDDEN,
    ) {}

    /**
     * Scalar function that always reports BIGINT.
     */
    val HLL_ESTIMATE: SqlFunction = object : SqlFunction(
        "HLL_ESTIMATE",
        SqlKind.OTHER_FUNCTION,
        ReturnTypes.BIGINT,
        null,
        null,
        SqlFunctionCategory.USER_DEFINED_FUNCTION,
    ) {}

    /**
     * Aggregate that always reports BINARY, like HLL_COMBINE.
     */
    val HLL_ACCUMULATE: SqlAggFunction = object : SqlAggFunction(
        "HLL_ACCUMULATE",
        null,
        SqlKind.OTHER_FUNCTION,
        ReturnTypes.explicit(SqlTypeName.BINARY),
        null,
        null,
        SqlFunctionCategory.USER_DEFINED_FUNCTION,
        false,
        false,
        Optionality.FORBIDDEN
    ) {}

    /**
     * Aggregate whose return type is that of its first argument.
     */
    val AS_IS_AGG: SqlAggFunction = object : SqlAggFunction(
        "asIsAgg",
        null,
        SqlKind.OTHER,
        ReturnTypes.ARG0,
        null,
        null,
        SqlFunctionCategory.USER_DEFINED_FUNCTION,
        false,
        false,
        Optionality.FORBIDDEN,
    ) {}

    /**
     * Kotlin delegation forwards every RelNode method to the LogicalValues, so this node behaves
     * as those values while also carrying colName; inside delegated calls the receiver is the
     * values node, not this wrapper.
     */
    class UnnestableScan(val colName: String, values: LogicalValues) : RelNode by values

    /**
     * Wrapper that forwards nearly every RelNode method to input, so row type, cost, metadata and
     * traits stay those of the wrapped node; the differences are the suffixed digest and the
     * visitor and copy methods, which rewrap their result in a new RelPartition.
     */
    class RelPartition(val input: RelNode) : RelNode {
        /**
         * Equality and hash come only from input, so the wrapper adds nothing to them.
         */
        @EnsuresNonNullIf(expression = ["#1"], result = true)
        override fun deepEquals(obj: Any?): Boolean = input.deepEquals(obj)
        override fun deepHashCode(): Int = input.deepHashCode()
        override fun <M : Metadata?> metadata(metadataClass: Class<M>, mq: RelMetadataQuery): M {
            return input.metadata(metadataClass, mq)
        }

        override fun getInputs(): List<RelNode> = input.inputs

        override fun getInput(i: Int): RelNode = input.getInput(i)

        /**
         * Rewraps only when the shuttle returned a different node; an unchanged input returns this
         * same wrapper, so shuttles that test identity to detect changes see none.
         */
        override fun accept(shuttle: RelShuttle): RelNode {
            val visited = input.accept(shuttle)
            return if (visited == input) this else RelPartition(visited)
        }

        /**
         * Same rule as the RelShuttle overload: rewrap only on change.
         */
        override fun accept(shuttle: RexShuttle): RelNode {
            val visited = input.accept(shuttle)
            return if (visited == input) this else RelPartition(visited)
        }

        override fun childrenAccept(visitor: RelVisitor) {
            input.childrenAccept(visitor)
        }

        override fun clone(): Any = input.copy(input.traitSet, input.inputs)

        override fun collectVariablesSet(variableSet: MutableSet<CorrelationId>) {
            input.collectVariablesSet(variableSet)
        }

        override fun collectVariablesUsed(variableSet: MutableSet<CorrelationId>) {
            input.collectVariablesUsed(variableSet)
        }

        override fun computeSelfCost(planner: RelOptPlanner, mq: RelMetadataQuery): RelOptCost? {
            return input.computeSelfCost(planner, mq)
        }

        /**
         * Copies stay partitioned because the copied input is wrapped again.
         */
        override fun copy(ts: RelTraitSet, newInputs: List<RelNode>): RelNode {
            return RelPartition(input.copy(ts, newInputs))
        }

        override fun estimateRowCount(mq: RelMetadataQuery): Double = input.estimateRowCount(mq)

        override fun explain(pw: RelWriter) {
            input.explain(pw)
        }

        override fun getCluster(): RelOptCluster = input.cluster

        @Pure
        override fun getConvention(): Convention? = input.convention

        override fun getCorrelVariable(): String? = input.correlVariable

        @Deprecated("Deprecated in Java")
        override fun getDescription(): String = input.description

        /**
         * The suffix keeps a wrapped node's string digest different from its input's.
         */
        override fun getDigest(): String = input.digest + "__partitioned"

        override fun getExpectedInputRowType(ordinalInParent: Int): RelDataType =
            input.getExpectedInputRowType(ordinalInParent)

        override fun getId(): Int = input.id

        @API(since = "1.24", status = API.Status.INTERNAL)
        override fun getRelDigest(): RelDigest = input.relDigest

        override fun getRelTypeName(): String = input.relTypeName

        override fun getRowType(): RelDataType = input.rowType

        override fun getTable(): RelOptTable? = input.table

        override fun getTraitSet(): RelTraitSet = input.traitSet

        override fun getVariablesSet(): Set<CorrelationId> = input.variablesSet

        override fun isValid(litmus: Litmus?, context: RelNode.Context?): Boolean = input.isValid(litmus, context)

        override fun onRegister(planner: RelOptPlanner): RelNode = input.onRegister(planner)

        @API(since = "1.24", status = API.Status.INTERNAL)
        override fun recomputeDigest() {
            input.recomputeDigest()
        }

        override fun register(planner: RelOptPlanner?) {
            input.register(planner)
        }

        /**
         * Mutates the wrapped node in place; the wrapper itself holds no inputs.
         */
        override fun replaceInput(ordinalInParent: Int, p: RelNode?) {
            input.replaceInput(ordinalInParent, p)
        }
    }

    /**
     * Renders a SQL template string whose index references are filled with the call's operands.
     * Templates under 64 characters name the operator template<...> in full; longer ones keep the
     * first 48 characters plus the first 12 hex digits of the template's MD5, so names stay
     * bounded while two long templates sharing a prefix still get different names.
     */
    open class TemplatedSqlAsFunctionOperator(
        private val returnType: SqlTypeName?,
        private val sqlTemplate: String,
        private val addParens: Boolean = false,
    ) : SqlInternalOperator(
        if (sqlTemplate.length < 64) {
            "template<$sqlTemplate>"
        } else {
            // For a 100-character template the name is template<, the first 48 characters, ...>,
            // then 12 hex characters.
            buildString {
                append("template<")
                append(sqlTemplate.take(48))
                append("...>")
                append(DigestUtils.md5Hex(sqlTemplate).take(12))
            }
        },
        SqlKind.OTHER_FUNCTION,
        // Same precedence as the AS operator
        SqlStdOperatorTable.AS.leftPrec,
        true,
        null,
        null,
        OperandTypes.VARIADIC,
    ) {
        // Nullable returnType when one was given; with null the call reports the unknown type.
        override fun inferReturnType(opBinding: SqlOperatorBinding): RelDataType {
            return if (returnType != null) {
                opBinding.typeFactory.createTypeWithNullability(
                    opBinding.typeFactory.createSqlType(returnType),
                    true,
                )
            } else {
                opBinding.typeFactory.createUnknownType()
            }
        }

        // parseLookerRefs splits the template into plain text, printed unchanged through the first
        // lambda, and references, handled by the second. Each reference must carry no reference
        // type and have a name that parses as an integer below the operand count; otherwise
        // AssertionError is thrown. So a template with references 0 and 1 and operands a, b prints
        // the text with a and b in those spots.
        override fun unparse(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
            LookmlUtils.parseLookerRefs(
                sqlTemplate,
                { writer.print(it) },
            ) { varName, referenceType ->
                if (referenceType != null) {
                    throw AssertionError(
                        "referenceType is not used. Please modify this method or don't pass in a reference type.",
                    )
                }
                val index = try {
                    Integer.parseInt(varName)
                } catch (e: NumberFormatException) {
                    throw AssertionError("Should only have index \${} references in template.")
                }
                if (index >= call.operandList.size) {
                    throw AssertionError(
                        "Index $index referenced by \${} in template greater than number of operands.",
                    )
                }
                // With addParens the operand is turned into a string with the writer's dialect and
                // passed through LookmlUtils.addParens; otherwise it is unparsed directly at the
                // caller's precedences.
                if (addParens) {
                    val argString = call.operandList[index].toSqlString(writer.dialect).sql
                    writer.print(LookmlUtils.addParens(argString))
                } else {
                    call.operandList[index].unparse(writer, leftPrec, rightPrec)
                }
            }
            // print leaves need-whitespace unset, so a keyword written next (THEN, ELSE) gets its space.
            writer.setNeedWhitespace(true)
        }
    }

    /**
     * Aggregate form of a template: type inference and unparse are both handed to a private
     * TemplatedSqlAsFunctionOperator built from the same template. Its name holds only the return
     * type, for example templatedAggTo_BOOLEAN, so two aggregates with different templates but the
     * same type share a name.
     */
    class TemplatedSqlAsFunctionAgg(
        returnType: SqlTypeName,
        sqlTemplate: String,
    ) : SqlAggFunction(
        "templatedAggTo_$returnType",
        null,
        SqlKind.OTHER,
        null,
        null,
        null,
        SqlFunctionCategory.USER_DEFINED_FUNCTION,
        false,
        false,
        Optionality.FORBIDDEN,
    ) {
        private val underlyingOp =
            TemplatedSqlAsFunctionOperator(returnType, sqlTemplate)

        override fun inferReturnType(opBinding: SqlOperatorBinding): RelDataType {
            return underlyingOp.inferReturnType(opBinding)
        }

        override fun unparse(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
            underlyingOp.unparse(writer, call, leftPrec, rightPrec)
        }
    }

    /**
     * Template operator that always reports nullable BOOLEAN, used for filter conditions.
     */
    open class TemplatedSqlAsBooleanFunctionOperator(
        sqlTemplate: String,
        addParens: Boolean = false,
    ) : TemplatedSqlAsFunctionOperator(
        SqlTypeName.BOOLEAN,
        sqlTemplate,
        addParens,
    )

    /**
     * Implemented by filter operators that can rebuild their call in the form before date
     * conversion, reusing the call's operands.
     */
    interface DeconvertibleDateFilter {
        fun deconvert(rexBuilder: RexBuilder, rexCall: RexCall): RexNode
    }

    /**
     * Renders the converted template while keeping an operator for the unconverted form. When
     * datatype is null or TIMESTAMP the unconverted operator is a ReconvertibleDateFilter, so
     * deconvert and reconvert round-trip between the two templates; for any other datatype it is a
     * plain boolean template with no reconvert.
     */
    class DeconvertibleTemplatedDateFilter(
        convertedSqlTemplate: String,
        unconvertedSqlTemplate: String,
        datatype: LookmlObjectTypes.DataType?,
    ) : TemplatedSqlAsFunctionOperator(
        SqlTypeName.BOOLEAN,
        convertedSqlTemplate,
    ),
        DeconvertibleDateFilter {
        val unconvertedTemplate: TemplatedSqlAsFunctionOperator = if (datatype == null || datatype == LookmlObjectTypes.DataType.TIMESTAMP) {
            ReconvertibleDateFilter(unconvertedSqlTemplate, convertedSqlTemplate)
        } else {
            TemplatedSqlAsBooleanFunctionOperator(unconvertedSqlTemplate)
        }

        /**
         * The operands are passed through unchanged and in order, so both templates must use the
         * same operand indexes.
         */
        override fun deconvert(rexBuilder: RexBuilder, rexCall: RexCall): RexNode {
            return rexBuilder.makeCall(unconvertedTemplate, rexCall.operands)
        }
    }

    /**
     * Copies the wrapped operator's name, kind, precedences and type inference, so it prints and
     * types like that operator, while remembering the unconverted date literal for deconvert.
     */
    class DeconvertibleBinaryOpDateFilter(
        private val unconvertedDateLiteralRex: RexNode,
        private val wrappedOp: SqlOperator,
    ) : SqlOperator(
        wrappedOp.name,
        wrappedOp.kind,
        wrappedOp.leftPrec,
        wrappedOp.rightPrec,
        wrappedOp.returnTypeInference,
        wrappedOp.operandTypeInference,
        wrappedOp.operandTypeChecker,
    ),
        DeconvertibleDateFilter {
        /**
         * Copying the syntax keeps a binary operator printed infix, as the wrapped one would be.
         */
        override fun getSyntax(): SqlSyntax = wrappedOp.syntax
        /**
         * Rebuilds the wrapped call with the original first operand and the stored literal in
         * second place; for example a converted col >= literal call becomes col >= the unconverted
         * literal. Operands after the first are dropped, and an empty operand list throws.
         */
        override fun deconvert(rexBuilder: RexBuilder, rexCall: RexCall): RexNode {
            return rexBuilder.makeCall(
                wrappedOp,
                *listOf(rexCall.operands.first(), unconvertedDateLiteralRex).toTypedArray(),
            )
        }
    }

    /**
     * Inverse of DeconvertibleTemplatedDateFilter: renders the unconverted template and can
     * rebuild the call with the converted one.
     */
    class ReconvertibleDateFilter(
        unconvertedSqlTemplate: String,
        convertedSqlTemplate: String,
    ) : TemplatedSqlAsFunctionOperator(
        SqlTypeName.BOOLEAN,
        unconvertedSqlTemplate,
    ) {
        val reConvertedTemplate = TemplatedSqlAsBooleanFunctionOperator(convertedSqlTemplate)
        /**
         * Keeps the operands and swaps only the operator, so the converted template must reference
         * the same indexes.
         */
        fun reconvert(rexBuilder: RexBuilder, rexCall: RexCall): RexNode {
            return rexBuilder.makeCall(reConvertedTemplate, rexCall.operands)
        }
    }

    /**
     * Copies CHARACTER_LENGTH's kind, type inference and checks but leaves the SQL to the dialect;
     * the name given here is not written by unparse.
     */
    class CharLengthOp(private val htDialect: HTDialect) :
        SqlFunction(
            "lookerCharLength",
            SqlStdOperatorTable.CHARACTER_LENGTH.kind,
            SqlStdOperatorTable.CHARACTER_LENGTH.returnTypeInference,
            SqlStdOperatorTable.CHARACTER_LENGTH.operandTypeInference,
            SqlStdOperatorTable.CHARACTER_LENGTH.operandTypeChecker,
            SqlStdOperatorTable.CHARACTER_LENGTH.functionType,
        ) {
        /**
         * The operand is rendered at precedences 0, 0 into a separate writer, and the resulting
         * string is wrapped by HTDialect.sqlStringLength before being printed raw.
         */
        override fun unparse(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
            val tmpWriter = prettyWriter(writer)
            call.operandList.first().unparse(tmpWriter, 0, 0)
            val stringLength = tmpWriter.toSqlString().toString()
            writer.print(htDialect.sqlStringLength(stringLength))
        }
    }

    /**
     * Converts a value from the database timezone to the query timezone with dialect-built SQL. It
     * expects three operands in order: the value, the database timezone literal and the query
     * timezone literal. The call keeps the type of the value.
     */
    class InTzDBToQryOp(
        private val htDialect: HTDialect,
        private val dataType: LookmlObjectTypes.DataType?,
    ) : SqlInternalOperator(
        "inTzDBToQry",
        SqlKind.OTHER,
        0,
        true,
        ReturnTypes.ARG0,
        null,
        OperandTypes.VARIADIC,
    ) {
        override fun unparse(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
            val tmpWriter = prettyWriter(writer)
            call.operandList.first().unparse(tmpWriter, leftPrec, rightPrec)
            // Operands 1 and 2 must be SqlLiterals; any other node fails this cast with
            // ClassCastException.
            val dbTimezone = (call.operandList[1] as SqlLiteral).getValueAs(String::class.java)
            val queryTimezone = (call.operandList[2] as SqlLiteral).getValueAs(String::class.java)
            // A null dataType is handled as TIMESTAMP.
            val dataTypeString = dataType?.lookml() ?: LookmlObjectTypes.DataType.TIMESTAMP.lookml()
            val newText = htDialect.sqlTimezoneDbDateToQueryDate(
                tmpWriter.toString(),
                dbTimezone,
                queryTimezone,
                dataTypeString,
            )
            writer.print(newText)
        }

        /**
         * Builds the opposite conversion over a new value while keeping both timezone literals in
         * their places: inTzDBToQry(col, A, B) inverted with v gives inTzQryToDB(v, A, B). The
         * size assert runs only when JVM assertions are enabled.
         */
        fun invert(relBuilder: RelBuilder, queryToTzCallToInvert: RexCall, newArg: RexNode): RexNode {
            assert(queryToTzCallToInvert.operands.size == 3)
            return relBuilder.call(
                InTzQryToDBOp(htDialect, dataType),
                listOf(newArg) + queryToTzCallToInvert.operands.drop(1),
            )
        }
    }

    /**
     * Mirror of InTzDBToQryOp with the same operand layout (value, database timezone, query
     * timezone), converting from query time back to database time via
     * sqlTimezoneQueryDateToDbDate.
     */
    class InTzQryToDBOp(private val htDialect: HTDialect, val dataType: LookmlObjectTypes.DataType?) :
        SqlInternalOperator(
            "inTzQryToDB",
            SqlKind.OTHER,
            0,
            true,
            ReturnTypes.ARG0,
            null,
            OperandTypes.VARIADIC,
        ) {
        /**
         * Same steps as InTzDBToQryOp.unparse; only the dialect method called differs.
         */
        override fun unparse(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
            val innerWriter = prettyWriter(writer)
            call.operandList.first().unparse(innerWriter, leftPrec, rightPrec)
            val dbTimezone = (call.operandList[1] as SqlLiteral).getValueAs(String::class.java)
            val queryTimezone = (call.operandList[2] as SqlLiteral).getValueAs(String::class.java)
            val dataTypeString = dataType?.lookml() ?: LookmlObjectTypes.DataType.TIMESTAMP.lookml()
            val newText = htDialect.sqlTimezoneQueryDateToDbDate(
                innerWriter.toString(),
                dbTimezone,
                queryTimezone,
                dataTypeString,
            )
            writer.print(newText)
        }
    }

    /**
     * The _EACH variants map like their plain forms, and CROSS maps to INNER. Because the when is
     * an expression over an enum, adding a JoinType constant stops compilation until it is mapped
     * here.
     */
    fun joinTypeToCalcite(joinType: LookmlObjectTypes.JoinType): JoinRelType {
        return when (joinType) {
            LookmlObjectTypes.JoinType.LEFT_OUTER, LookmlObjectTypes.JoinType.LEFT_OUTER_EACH -> JoinRelType.LEFT
            LookmlObjectTypes.JoinType.FULL_OUTER, LookmlObjectTypes.JoinType.FULL_OUTER_EACH -> JoinRelType.FULL
            LookmlObjectTypes.JoinType.RIGHT_OUTER, LookmlObjectTypes.JoinType.RIGHT_OUTER_EACH -> JoinRelType.RIGHT
            LookmlObjectTypes.JoinType.CROSS, LookmlObjectTypes.JoinType.INNER,
            LookmlObjectTypes.JoinType.CROSS_EACH, LookmlObjectTypes.JoinType.INNER_EACH -> JoinRelType.INNER
        }
    }

    /**
     * Every type made here is nullable, so operators using it always report nullable results.
     */
    fun createNullableType(sqlTypeName: SqlTypeName, typeFactory: RelDataTypeFactory): RelDataType {
        val type = typeFactory.createSqlType(sqlTypeName)
        return typeFactory.createTypeWithNullability(type, true)
    }

    /**
     * Reports the type of its first operand and takes any number of operands; it defines no
     * unparse of its own.
     */
    val FORCE_SUBQUERY: SqlInternalOperator = object : SqlInternalOperator(
        "forceSubQuery",
        SqlKind.OTHER,
        0,
        true,
        ReturnTypes.ARG0,
        null,
        OperandTypes.VARIADIC,
    ) {}

    /**
     * Reports ANY and writes CAST(expr AS target), where operand 0 is rendered through a separate
     * writer and operand 1, expected to be a SqlLiteral, is inserted through its toString; the
     * assert on that runs only when JVM assertions are enabled.
     */
    val SIMPLE_CAST: SqlInternalOperator = object : SqlInternalOperator(
        "simpleCast",
        SqlKind.OTHER,
        0,
        true,
        ReturnTypes.explicit(SqlTypeName.ANY),
        null,
        OperandTypes.VARIADIC,
    ) {
        override fun unparse(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
            val innerWriter = prettyWriter(writer)
            call.operandList[0].unparse(innerWriter, leftPrec, rightPrec)
            val castExpr = call.operandList[1]
            assert(castExpr is SqlLiteral)
            writer.print("CAST($innerWriter AS $castExpr)")
        }
    }

    /**
     * Reports INTEGER and writes only its name as a keyword, with no parentheses and none of its
     * operands.
     */
    val ROWNUM: SqlOperator = object : SqlInternalOperator(
        "ROWNUM",
        SqlKind.OTHER,
        MAX_PRECEDENCE,
        true,
        ReturnTypes.INTEGER,
        null,
        OperandTypes.STRING,
    ) {
        override fun unparse(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
            writer.keyword(name)
        }
    }

    /**
     * Wraps a value in the operator that turns its datatype into a timestamp: EPOCH also passes
     * the database timezone as a literal (a null timezone becomes a null literal that
     * EpochToTimestampOp treats as absent), YYYYMMDD, DATE and DATETIME get their own operators.
     * TIMESTAMP, null and any other datatype return the node unchanged.
     */
    private fun withDataTypeConvertedToTimestamp(
        dateRex: RexNode,
        dataType: LookmlObjectTypes.DataType?,
        htDialect: HTDialect,
        relBuilder: RelBuilder,
        dbTimezone: String?,
    ): RexNode {
        return when (dataType) {
            LookmlObjectTypes.DataType.EPOCH ->
                relBuilder
                    .call(EpochToTimestampOp(htDialect), dateRex, relBuilder.literal(dbTimezone))
            LookmlObjectTypes.DataType.YYYYMMDD ->
                relBuilder
                    .call(YYYYMMDDToTimestampOp(htDialect), dateRex)
            LookmlObjectTypes.DataType.DATE ->
                relBuilder
                    .call(DateToTimestampOp(htDialect), dateRex)
            LookmlObjectTypes.DataType.DATETIME -> {
                relBuilder
                    .call(DatetimeToTimestampOp(htDialect), dateRex)
            }

            else -> dateRex
        }
    }

    /**
     * Reverse of withDataTypeConvertedToTimestamp for the same four datatypes; the epoch
     * conversion here takes no timezone. Other datatypes, including null, pass through unchanged.
     */
    fun withTimestampConvertedToDatatype(
        dateRex: RexNode,
        dataType: LookmlObjectTypes.DataType?,
        htDialect: HTDialect,
        relBuilder: RelBuilder,
    ): RexNode {
        return when (dataType) {
            LookmlObjectTypes.DataType.EPOCH ->
                relBuilder
                    .call(TimestampToEpochOp(htDialect), dateRex)
            LookmlObjectTypes.DataType.YYYYMMDD ->
                relBuilder
                    .call(TimestampToYYYYMMDDOp(htDialect, dataType), dateRex)
            LookmlObjectTypes.DataType.DATE ->
                relBuilder
                    .call(TimestampToDateOp(htDialect, dataType), dateRex)
            LookmlObjectTypes.DataType.DATETIME -> {
                relBuilder
                    .call(TimestampToDatetimeOp(htDialect), dateRex)
            }

            else -> dateRex
        }
    }

    /**
     * Builds a date expression in three steps: convert the column to a timestamp for its datatype,
     * shift it from the database to the query timezone if needed, then wrap it in a
     * DateOperatorWithRollupability that renders the requested DateType.
     */
    fun makeRollupableDate(
        relBuilder: RelBuilder,
        dateRex: RexNode,
        dateType: DateType,
        preserveTypes: Boolean,
        htDialect: HTDialect,
        dataType: LookmlObjectTypes.DataType?,
        dbTimezone: String? = null,
        queryTimezone: String? = null,
        weekOffset: Int = 0,
        fiscalMonthOffset: Int = 0,
        referenceType: LookmlObjectTypes.ReferenceType? = null,
    ): RexNode {
        val typeConvertedDateRex = withDataTypeConvertedToTimestamp(
            dateRex,
            dataType,
            htDialect,
            relBuilder,
            dbTimezone,
        )
        // The timezone step is skipped when there is no database timezone or both timezones are
        // equal, for example database and query both set to the same zone.
        val withTzIfNeededDateRex = if (dbTimezone != null && dbTimezone != queryTimezone) {
            relBuilder.call(
                InTzDBToQryOp(htDialect, dataType),
                typeConvertedDateRex,
                relBuilder.literal(dbTimezone),
                relBuilder.literal(queryTimezone),
            )
        } else {
            typeConvertedDateRex
        }
        // A given referenceType overrides preserveTypes: DATE or DATETIME references preserve
        // types and any other reference, such as STRING, does not; only a null referenceType falls
        // back to the preserveTypes argument.
        val reallyPreserveTypes = referenceType?.let {
            referenceType == LookmlObjectTypes.ReferenceType.DATE || referenceType == LookmlObjectTypes.ReferenceType.DATETIME
        } ?: preserveTypes
        val dateOp = DateOperatorWithRollupability(
            dateType,
            reallyPreserveTypes,
            htDialect,
            weekOffset,
            fiscalMonthOffset,
            referenceType = referenceType,
            dataType = dataType,
        )
        return relBuilder.call(dateOp, withTzIfNeededDateRex)
    }

    /**
     * Produces FLOOR(timestamp TO unit) for dateType. The operand is first made a timestamp:
     * non-timestamp datatypes are converted, an operand of unknown type is cast to nullable
     * TIMESTAMP, and anything else is used as-is. Then an optional timezone shift is applied
     * before the floor.
     */
    private fun truncatedTimestampForDateType(
        relBuilder: RelBuilder,
        operandNode: RexNode,
        dateType: DateType,
        htDialect: HTDialect,
        convertFromTz: String? = null,
        convertToTz: String? = null,
        datatype: LookmlObjectTypes.DataType? = null,
    ): RexNode {
        val rexBuilder = relBuilder.rexBuilder
        val properTypeOpNode = if (datatype != null && datatype != LookmlObjectTypes.DataType.DATETIME && datatype != LookmlObjectTypes.DataType.TIMESTAMP) {
            withDataTypeConvertedToTimestamp(operandNode, datatype, htDialect, relBuilder, convertFromTz)
        } else if (operandNode.type.sqlTypeName == rexBuilder.typeFactory.createUnknownType().sqlTypeName) {
            val timestampType = createNullableType(SqlTypeName.TIMESTAMP, rexBuilder.typeFactory)
            // When the unknown-typed node is already a timezone conversion, the cast is pushed
            // inside onto its value, so the conversion stays the outermost call and now receives a
            // timestamp.
            if (operandNode is RexCall && operandNode.op is InTzDBToQryOp) {
                assert(convertFromTz == null && convertToTz == null) { "Caller should not ask to convert timezone if timezone conversion is already happening." }
                rexBuilder.makeCall(
                    operandNode.op,
                    rexBuilder.makeCast(timestampType, operandNode.getOperands()[0]),
                    operandNode.getOperands()[1],
                    operandNode.getOperands()[2],
                )
            } else {
                rexBuilder.makeCast(timestampType, operandNode)
            }
        } else {
            operandNode
        }
        // The shift happens only when both timezones are given and they differ.
        val toBeFloored = if (convertFromTz != null && convertToTz != null && convertFromTz != convertToTz) {
            rexBuilder.makeCall(
                InTzDBToQryOp(htDialect, datatype),
                properTypeOpNode,
                rexBuilder.makeLiteral(convertFromTz),
                rexBuilder.makeLiteral(convertToTz),
            )
        } else {
            properTypeOpNode
        }
        // dateType.timeUnitRange becomes the FLOOR flag; truncatedDateForLowerProject returns null
        // instead of calling here when that range is null.
        val flooredRex = rexBuilder.makeCall(
            SqlStdOperatorTable.FLOOR,
            toBeFloored,
            rexBuilder.makeFlag(dateType.timeUnitRange),
        )
        return flooredRex
    }

    /**
     * Returns an anonymous node that forwards every RelNode method to relNode and adds the alias
     * plus a handle on the original node.
     */
    fun makeExplicitlyAliasedRelNode(relNode: RelNode, explicitAlias: String): RelNode {
        return object : ExplicitlyAliasedRelNode, RelNode by relNode {
            override val explicitAlias: String = explicitAlias
            override val wrappedRel: RelNode = relNode
        }
    }

    /**
     * Renders a timestamp operand as the SQL for one DateType through DateType methods and
     * HTDialect. The operator name encodes dateType, the group-by variant and referenceType, and
     * getName may add a string suffix, so variants with different rendering get different names.
     * With preserveTypes the call reports nullable sqlFilterType, otherwise nullable
     * sqlSelectType.
     */
    class DateOperatorWithRollupability(
        val dateType: DateType,
        private val preserveTypes: Boolean,
        private val htDialect: HTDialect,
        private val weekOffset: Int = 0,
        private val fiscalMonthOffset: Int = 0,
        private val forGroupBy: Boolean = false,
        private val referenceType: LookmlObjectTypes.ReferenceType? = null,
        val dataType: LookmlObjectTypes.DataType?,
    ) : SqlInternalOperator(
        "toDate_" + dateType +
            (if (forGroupBy) ":forGroupBy" else "") +
            (if (referenceType == null) "" else "::$referenceType"),
        SqlKind.OTHER,
        0,
        true,
        ReturnTypes.explicit(
            RelProtoDataType {
                createNullableType(
                    if (preserveTypes) {
                        dateType.sqlFilterType
                    } else {
                        dateType.sqlSelectType
                    },
                    it,
                )
            },
        ),
        null,
        OperandTypes.BOOLEAN,
    ) {
        // True under the same condition that adds the _asString suffix in getName.
        val isToCharSelect: Boolean =
            !preserveTypes && this.dateType.preserveTypesChangesType && (referenceType == null)

        override fun getName(): String {
            return super.getName() + if (!preserveTypes && this.dateType.preserveTypesChangesType && referenceType == null) {
                "_asString"
            } else {
                ""
            }
        }

        // The operand is turned into a string with the writer's dialect, and the first matching
        // case picks the renderer: preserveTypes uses getRawSql, a STRING reference uses
        // getStringReferenceSql, forGroupBy uses getGroupBySql, and everything else uses
        // getSelectSql. A null dataType is passed as TIMESTAMP, and the text is written through
        // writer.literal.
        override fun unparse(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
            val operand = call.operand<SqlNode>(0)
            val operandString = operand.toSqlString(writer.dialect).toString()
            val datatypeString = dataType?.lookml() ?: LookmlObjectTypes.DataType.TIMESTAMP.lookml()
            if (preserveTypes) {
                writer.literal(
                    dateType.getRawSql(
                        htDialect,
                        operandString,
                        weekOffset,
                        fiscalMonthOffset,
                        datatypeString,
                    ),
                )
            } else if (referenceType == LookmlObjectTypes.ReferenceType.STRING) {
                writer.literal(
                    dateType.getStringReferenceSql(
                        htDialect,
                        operandString,
                        weekOffset,
                        fiscalMonthOffset,
                        datatypeString,
                    ),
                )
            } else if (forGroupBy) {
                writer.literal(
                    dateType.getGroupBySql(
                        htDialect,
                        operandString,
                        weekOffset,
                        fiscalMonthOffset,
                        datatypeString,
                    ),
                )
            } else {
                writer.literal(
                    this.dateType.getSelectSql(
                        htDialect,
                        operandString,
                        weekOffset,
                        fiscalMonthOffset,
                        datatypeString,
                    ),
                )
            }
        }

        // Switches to the group-by rendering only when types are not preserved, this is not
        // already the group-by variant, and the DateType has a group-by override for this dialect
        // and week offset; in every other case it returns this, so calling it twice gives the same
        // result.
        fun forGroupBy(): DateOperatorWithRollupability {
            return if (!preserveTypes && !forGroupBy && dateType.hasGroupByOverride(htDialect, weekOffset)) {
                DateOperatorWithRollupability(
                    dateType,
                    preserveTypes,
                    htDialect,
                    weekOffset,
                    fiscalMonthOffset,
                    true,
                    referenceType,
                    dataType,
                )
            } else {
                this
            }
        }

        // Copies this operator for use over an operand that is already a timestamp, so dataType is
        // fixed to TIMESTAMP. The fiscal month offset is set to 0 when wrappedOp is a
        // DateOperatorWithRollupability for DATE_FISCAL_YEAR or DATE_FISCAL_QUARTER; any other or
        // null wrappedOp keeps the current offset.
        fun forReTransform(wrappedOp: SqlOperator?): DateOperatorWithRollupability {
            val fixedFiscalOffset = when (((wrappedOp as? DateOperatorWithRollupability)?.dateType)) {
                DateType.DATE_FISCAL_YEAR, DateType.DATE_FISCAL_QUARTER -> 0
                else -> fiscalMonthOffset
            }
            return DateOperatorWithRollupability(
                dateType,
                preserveTypes,
                htDialect,
                weekOffset,
                fixedFiscalOffset,
                forGroupBy,
                referenceType,
                LookmlObjectTypes.DataType.TIMESTAMP,
            )
        }

        // Returns this when types are already preserved, otherwise a copy with preserveTypes true
        // and every other setting kept.
        fun withTypesPreserved(): DateOperatorWithRollupability {
            return if (preserveTypes) {
                this
            } else {
                DateOperatorWithRollupability(
                    dateType,
                    true,
                    htDialect,
                    weekOffset,
                    fiscalMonthOffset,
                    forGroupBy,
                    referenceType,
                    dataType,
                )
            }
        }

        // Rollup needs a rollup source type, and either lookery-date conversion enabled or a time
        // unit on this DateType, and no reference type other than DATE or DATETIME.
        fun canRollup(convertLookeryDates: Boolean): Boolean {
            return dateType.rollupFromDateType != null &&
                (convertLookeryDates || dateType.timeUnitRange != null) &&
                (referenceType == null || referenceType == LookmlObjectTypes.ReferenceType.DATE || referenceType == LookmlObjectTypes.ReferenceType.DATETIME)
        }

        // True whenever the rollup source differs from the DateType itself, including when there
        // is no rollup source at all.
        fun requiresReagg(): Boolean = dateType.rollupFromDateType != dateType

        // Truncates to the rollup source's unit with no timezones or datatype, so in
        // truncatedTimestampForDateType only the cast of an unknown-typed operand can apply before
        // FLOOR. Calling this without a rollup source throws AssertionError.
        fun rollupableSubselect(relBuilder: RelBuilder, operandNode: RexNode): RexNode {
            val rollupDateType = dateType.rollupFromDateType
                ?: throw AssertionError("Should check this call with canRollup()")
            return truncatedTimestampForDateType(
                relBuilder,
                operandNode,
                rollupDateType,
                htDialect,
            )
        }

        companion object {
            /**
             * Recognises the shape this object builds for rolled-up dates: a
             * DateOperatorWithRollupability call whose first operand is a FLOOR call. A first
             * operand that is not a call gives false.
             */
            fun alreadyRolledUp(call: RexCall): Boolean {
                if (call.op is DateOperatorWithRollupability) {
                    val inputCall = call.operands.first() as? RexCall
                    if (inputCall?.op?.kind == SqlKind.FLOOR) {
                        return true
                    }
                }
                return false
            }
        }
    }

    /**
     * Placeholder for a raw date that can later be rolled up: it writes only its first operand and
     * reports nullable sqlFilterType. Its operands are the date, then optional database and query
     * timezone literals.
     */
    class RollupAbleRawDate(private val dateType: DateType, private val datatype: LookmlObjectTypes.DataType?) : SqlInternalOperator(
        "rollupable_" + dateType,
        SqlKind.OTHER,
        0,
        true,
        ReturnTypes.explicit(RelProtoDataType { createNullableType(dateType.sqlFilterType, it) }),
        null,
        OperandTypes.BOOLEAN,
    ) {

        // Timezones are read from operands 1 and 2 only when they are RexLiterals and are null
        // otherwise. Without lookery-date conversion and with no time unit, the full
        // makeRollupableDate is built with types preserved. Otherwise the date is floored to the
        // rollup source's unit (or to its own DateType when there is no source), and null is
        // returned when that type has no time unit.
        fun truncatedDateForLowerProject(relBuilder: RelBuilder, operands: List<RexNode>, htDialect: HTDialect, convertLookeryDates: Boolean = true): RexNode? {
            val dateOperand = operands.first()
            val dbTimezone = (operands.getOrNull(1) as? RexLiteral)
                ?.getValueAs(String::class.java)
            val queryTimezone = (operands.getOrNull(2) as? RexLiteral)
                ?.getValueAs(String::class.java)
            if (!convertLookeryDates && this.dateType.timeUnitRange == null) {
                return makeRollupableDate(relBuilder, dateOperand, dateType, true, htDialect, datatype, dbTimezone, queryTimezone)
            } else {
                val truncationDateType = dateType.rollupFromDateType ?: run {
                    dateType
                }
                if (truncationDateType.timeUnitRange == null) {
                    return null
                } else {
                    return truncatedTimestampForDateType(relBuilder, dateOperand, truncationDateType, htDialect, dbTimezone, queryTimezone, datatype)
                }
            }
        }

        override fun unparse(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
            call.operandList.first().unparse(writer, leftPrec, rightPrec)
        }
    }

    /**
     * Reports FLOAT and writes the dialect's timestamp-to-epoch SQL around the stringified first
     * operand; like the other timestamp-to-datatype operators it carries the
     * LookmlConvertToDatatypeOp marker.
     */
    class TimestampToEpochOp(private val htDialect: HTDialect) :
        SqlInternalOperator(
            "timestampToEpoch",
            SqlKind.OTHER,
            0,
            true,
            ReturnTypes.explicit(RelProtoDataType { it.createSqlType(SqlTypeName.FLOAT) }),
            null,
            OperandTypes.BOOLEAN,
        ),
        LookmlConvertToDatatypeOp {
        override fun unparse(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
            val operandString = call.operandList.first().toSqlString(writer.dialect).toString()
            writer.print(
                htDialect.sqlDateToEpoch(operandString),
            )
        }
    }

    /**
     * Reports BIGINT and passes the datatype's LookML name (or null) to the dialect with the
     * stringified operand.
     */
    class TimestampToYYYYMMDDOp(private val htDialect: HTDialect, private val datatype: LookmlObjectTypes.DataType?) : SqlInternalOperator(
        "timestampToYYYYMMDD",
        SqlKind.OTHER,
        0,
        true,
        ReturnTypes.explicit(RelProtoDataType { it.createSqlType(SqlTypeName.BIGINT) }),
        null,
        OperandTypes.BOOLEAN,
    ), LookmlConvertToDatatypeOp {
        override fun unparse(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
            val operandString = call.operandList.first().toSqlString(writer.dialect).toString()
            writer.print(
                htDialect.sqlDateToYYYYMMDD(operandString, datatype?.lookml()),
            )
        }
    }

    /**
     * Reports DATE; the datatype's LookML name, or null, is passed on to sqlDateTruncToDate.
     */
    class TimestampToDateOp(private val htDialect: HTDialect, private val dataType: LookmlObjectTypes.DataType?) : SqlInternalOperator(
        "timestampToDate",
        SqlKind.OTHER,
        0,
        true,
        ReturnTypes.explicit(RelProtoDataType { it.createSqlType(SqlTypeName.DATE) }),
        null,
        OperandTypes.BOOLEAN,
    ), LookmlConvertToDatatypeOp {
        override fun unparse(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
            val operandString = call.operandList.first().toSqlString(writer.dialect).toString()
            writer.print(
                htDialect.sqlDateTruncToDate(operandString, dataType?.lookml()),
            )
        }
    }

    /**
     * Reports TIMESTAMP and writes the dialect's timestamp-to-datetime SQL.
     */
    class TimestampToDatetimeOp(private val htDialect: HTDialect) :
        SqlInternalOperator(
            "timestampToDatetime",
            SqlKind.OTHER,
            0,
            true,
            ReturnTypes.explicit(RelProtoDataType { it.createSqlType(SqlTypeName.TIMESTAMP) }),
            null,
            OperandTypes.BOOLEAN,
        ), LookmlConvertToDatatypeOp {
        override fun unparse(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
            val operandString = call.operandList.first().toSqlString(writer.dialect).toString()
            writer.print(
                htDialect.sqlTimestampToDatetime(operandString),
            )
        }
    }

    /**
     * Reports nullable TIMESTAMP from an epoch value; unlike the four operators above it does not
     * carry the LookmlConvertToDatatypeOp marker.
     */
    class EpochToTimestampOp(private val htDialect: HTDialect) :
        SqlInternalOperator(
            "epochToTimestamp",
            SqlKind.OTHER,
            0,
            true,
            ReturnTypes.explicit(
                RelProtoDataType {
                    it.createTypeWithNullability(
                        it.createSqlType(SqlTypeName.TIMESTAMP),
                        true,
                    )
                },
            ),
            null,
            OperandTypes.BOOLEAN,
        ) {
        override fun unparse(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
            val operandString = call.operandList.first().toSqlString(writer.dialect).toString()
            // The timezone operand is optional: a missing operand, a non-literal, or a literal
            // whose value is null all give a null timezone to sqlEpochToDate.
            val dbTimezone = (call.operandList.getOrNull(1) as? SqlLiteral)
                ?.takeIf { it.value != null }
                ?.getValueAs(String::class.java)
            writer.print(
                htDialect.sqlEpochToDate(operandString, dbTimezone),
            )
        }
    }

    /**
     * Reports nullable TIMESTAMP for a YYYYMMDD value and takes no timezone.
     */
    class YYYYMMDDToTimestampOp(private val htDialect: HTDialect) :
        SqlInternalOperator(
            "yyyymmddToTimestamp",
            SqlKind.OTHER,
            0,
            true,
            ReturnTypes.explicit(
                RelProtoDataType {
                    it.createTypeWithNullability(
                        it.createSqlType(SqlTypeName.TIMESTAMP),
                        true,
                    )
                },
            ),
            null,
            OperandTypes.BOOLEAN,
        ) {
        override fun unparse(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
            val operandString = call.operandList.first().toSqlString(writer.dialect).toString()
            writer.print(
                htDialect.sqlDateYYYYMMDDToDate(operandString),
            )
        }
    }

    /**
     * Reports TIMESTAMP; the false flag is passed unchanged to sqlTransformDatatypeDate.
     */
    class DateToTimestampOp(private val htDialect: HTDialect) : SqlInternalOperator(
        "dateToTimestamp",
        SqlKind.OTHER,
        0,
        true,
        ReturnTypes.explicit(RelProtoDataType { it.createSqlType(SqlTypeName.TIMESTAMP) }),
        null,
        OperandTypes.BOOLEAN,
    ) {
        override fun unparse(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
            val operandString = call.operandList.first().toSqlString(writer.dialect).toString()
            writer.print(
                htDialect.sqlTransformDatatypeDate(operandString, false),
            )
        }
    }

    /**
     * Reports TIMESTAMP and writes the dialect's datetime-to-timestamp SQL.
     */
    class DatetimeToTimestampOp(private val htDialect: HTDialect) : SqlInternalOperator(
        "datetimeToTimestamp",
        SqlKind.OTHER,
        0,
        true,
        ReturnTypes.explicit(RelProtoDataType { it.createSqlType(SqlTypeName.TIMESTAMP) }),
        null,
        OperandTypes.BOOLEAN,
    ) {
        override fun unparse(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
            val operandString = call.operandList.first().toSqlString(writer.dialect).toString()
            writer.print(
                htDialect.sqlDatetimeToTimestamp(operandString),
            )
        }
    }

    /**
     * Copies an unresolved function so that a simple, originally unquoted name is written without
     * identifier quoting.
     */
    class UnquotedUnresolvedFunction(wrappedFunc: SqlUnresolvedFunction) : SqlUnresolvedFunction(
        wrappedFunc.sqlIdentifier,
        wrappedFunc.returnTypeInference,
        wrappedFunc.operandTypeInference,
        wrappedFunc.operandTypeChecker,
        wrappedFunc.paramTypes,
        wrappedFunc.functionType,
    ) {

        /**
         * Built lazily as a plain SqlFunction with the same name, kind and type rules; handing it
         * to SqlUtil.unparseFunctionSyntax writes the name the way built-in functions are written.
         */
        private val plainNameOperator: SqlOperator by lazy {
            SqlFunction(name, kind, returnTypeInference, operandTypeInference, operandTypeChecker, functionType)
        }

        /**
         * Qualified names and names that were quoted in the source go through the superclass
         * unparse; single unquoted names, and calls with no identifier, go through
         * plainNameOperator.
         */
        override fun unparse(writer: SqlWriter?, call: SqlCall?, leftPrec: Int, rightPrec: Int) {
            val identifier = sqlIdentifier
            if (identifier != null) {
                if (identifier.names.size != 1) { // if it's qualified, we always quote
                    super.unparse(writer, call, leftPrec, rightPrec)
                    return
                }

                val componentParserPosition = identifier.getComponentParserPosition(0)
                if (componentParserPosition.isQuoted) {
                    // If it was quoted originally, keep it quoted.
                    super.unparse(writer, call, leftPrec, rightPrec)
                    return
                }
            }

            // Unparse the function as if it were a built in, so its name is not quoted.
            SqlUtil.unparseFunctionSyntax(plainNameOperator, writer, call)
        }
    }

    /**
     * Table scan with no inputs that also carries an alias. The alias is part of toString,
     * deepEquals and deepHashCode, so two scans of the same table with aliases a and b are not
     * deep-equal.
     */
    class ExplicitlyAliasedTableScan(
        cluster: RelOptCluster,
        traitSet: RelTraitSet,
        table: RelOptTable,
        val explicitAlias: String,
    ) : TableScan(
        cluster,
        traitSet,
        listOf(),
        table,
    ) {
        override fun toString(): String {
            return super.toString() + "explicitAlias=" + explicitAlias
        }

        override fun deepEquals(obj: Any?): Boolean {
            return super.deepEquals(obj) && obj is ExplicitlyAliasedTableScan && obj.explicitAlias == explicitAlias
        }

        override fun deepHashCode(): Int {
            return Objects.hash(super.deepHashCode(), explicitAlias)
        }
    }

    /**
     * Only declares an alias property.
     */
    interface ExplicitlyAliasRelDigest {
        val explicitAlias: String
    }

    /**
     * Exposes the alias and the wrapped node on nodes built by makeExplicitlyAliasedRelNode.
     */
    interface ExplicitlyAliasedRelNode : RelNode {
        val explicitAlias: String
        val wrappedRel: RelNode
    }

    /**
     * A recipe for a RexNode that is finished against a RelBuilder, so column names can be
     * resolved against whatever input the builder holds at that moment.
     */
    interface ResolvableRexTemplate {
        fun resolve(relBuilder: RelBuilder): RexNode
    }

    /**
     * Stores an operator and argument recipes; resolve builds the call, and a coercedType forces
     * the call's type instead of letting RelBuilder infer it.
     */
    open class RexCallTemplate(
        private val op: SqlOperator,
        private val operands: List<RexTemplateArg>,
        private val coercedType: RelDataType? = null,
    ) : ResolvableRexTemplate {
        /**
         * Three argument forms: a finished RexNode, a column name, or a nested template. The
         * nested RexNode class shadows Calcite's, which is why the Calcite type is written fully
         * qualified here.
         */
        sealed class RexTemplateArg {
            data class RexNode(val rexNode: org.apache.calcite.rex.RexNode) : RexTemplateArg()
            /**
             * Also a ResolvableRexTemplate, so it can be used wherever a template is accepted,
             * resolving by name against the builder's input.
             */
            data class ColNameRef(val colName: String) : RexTemplateArg(), ResolvableRexTemplate {
                override fun resolve(relBuilder: RelBuilder): org.apache.calcite.rex.RexNode =
                    relBuilder.field(colName)
            }
            data class RexTemplate(val template: ResolvableRexTemplate) : RexTemplateArg()
        }

        companion object {
            /**
             * Wraps each operand by runtime type: a RexNode stays as is, a String becomes a column
             * reference, and any template becomes a nested template. Because the template branch
             * is tested before the RexTemplateArg branch, a ColNameRef passed directly is wrapped
             * as a nested template, which resolves the same way. Any other value throws
             * AssertionError; for example makeCall(op, "a", rex) gives [ColNameRef a, RexNode
             * rex].
             */
            fun makeCall(op: SqlOperator, vararg operands: Any): RexCallTemplate {
                return RexCallTemplate(
                    op,
                    operands.map {
                        when (it) {
                            is org.apache.calcite.rex.RexNode -> RexTemplateArg.RexNode(it)
                            is String -> RexTemplateArg.ColNameRef(it)
                            is ResolvableRexTemplate -> RexTemplateArg.RexTemplate(it)
                            is RexTemplateArg -> it
                            else -> {
                                throw AssertionError("Must pass only RexNode, RexTemplate, or String, instead got: ${it.javaClass}")
                            }
                        }
                    },
                )
            }

            /**
             * Same operand mapping as makeCall but with a fixed result type.
             */
            fun makeTypedCall(op: SqlOperator, operands: List<Any>, coercedType: RelDataType): RexCallTemplate {
                return RexCallTemplate(
                    op,
                    operands.map {
                        when (it) {
                            is org.apache.calcite.rex.RexNode -> RexTemplateArg.RexNode(it)
                            is String -> RexTemplateArg.ColNameRef(it)
                            is ResolvableRexTemplate -> RexTemplateArg.RexTemplate(it)
                            is RexTemplateArg -> it
                            else -> {
                                throw AssertionError("Must pass only RexNode, RexTemplate, or String, instead got: ${it.javaClass}")
                            }
                        }
                    },
                    coercedType,
                )
            }
        }

        /**
         * Resolves operands in order, recursing into nested templates; a column name must exist on
         * the builder's current input when this runs, so the builder's stack state decides what
         * each name refers to.
         */
        override fun resolve(relBuilder: RelBuilder): org.apache.calcite.rex.RexNode {
            val resolvedOperands = operands.map {
                when (it) {
                    is RexTemplateArg.RexNode -> it.rexNode
                    is RexTemplateArg.ColNameRef -> relBuilder.field(it.colName)
                    is RexTemplateArg.RexTemplate -> it.template.resolve(relBuilder)
                }
            }
            // rexBuilder.makeCall takes the given type as is, while relBuilder.call infers the
            // type from the operator.
            return if (coercedType != null) {
                relBuilder.rexBuilder.makeCall(coercedType, op, resolvedOperands)
            } else {
                relBuilder.call(op, resolvedOperands)
            }
        }
    }

    /**
     * Returns the same prebuilt node whatever builder is passed.
     */
    class ReadyTemplate(private val wrapped: RexNode) : ResolvableRexTemplate {
        override fun resolve(relBuilder: RelBuilder): RexNode {
            return wrapped
        }
    }

    /**
     * Runs the lambda on every resolve, so each call builds a new node against the given builder.
     */
    class LambdaRexTemplate(private val resolveLambda: (RelBuilder) -> RexNode) : ResolvableRexTemplate {
        override fun resolve(relBuilder: RelBuilder): RexNode {
            return resolveLambda(relBuilder)
        }
    }

    /**
     * Marker for operators that convert a timestamp into a LookML datatype.
     */
    interface LookmlConvertToDatatypeOp

    /**
     * Uses the standard BETWEEN's flag and negation but is a separate instance, so reference
     * checks can tell it apart from SqlStdOperatorTable.BETWEEN.
     */
    val SIMPLE_BETWEEN: SqlBetweenOperator = object : SqlBetweenOperator(
        SqlStdOperatorTable.BETWEEN.flag,
        SqlStdOperatorTable.BETWEEN.isNegated,
    ) {}

    /**
     * Postfix operator that copies DESC's kind and type rules but writes only its operand and no
     * keyword, relying on ascending being SQL's default sort order.
     */
    val ASC: SqlPostfixOperator =
        object : SqlPostfixOperator(
            "ASC",
            SqlStdOperatorTable.DESC.kind,
            0,
            SqlStdOperatorTable.DESC.returnTypeInference,
            SqlStdOperatorTable.DESC.operandTypeInference,
            SqlStdOperatorTable.DESC.operandTypeChecker,
        ) {
            override fun unparse(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
                call.operand<SqlNode>(0).unparse(writer, leftPrec, rightPrec)
            }
        }

    /**
     * Takes a boolean operand and converts it to a yes/no output.
     */
    val TO_YES_NO: SqlInternalOperator =
        object : SqlInternalOperator(
            "toYesNo",
            SqlKind.OTHER,
            0,
            true,
            ReturnTypes.explicit(RelProtoDataType { it.createSqlType(SqlTypeName.VARCHAR) }),
            /* operandTypeInference */
            null,
            OperandTypes.BOOLEAN,
        ) {
            // IS TRUE sends both FALSE and NULL to 'No', so a null condition prints No rather than
            // NULL; the CASE text goes through writer.literal with the condition rendered by a
            // separate writer.
            override fun unparse(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
                val innerWriter = prettyWriter(writer)
                call.operandList[0].unparse(innerWriter, leftPrec, rightPrec)
                writer.literal(
                    "((CASE\n" +
                        " WHEN $innerWriter IS TRUE THEN 'Yes'\n" +
                        " ELSE 'No' END))",
                )
            }
        }

    /**
     * Writes only operand 0 while reporting operand 1's type; unknown operand types are taken from
     * the first known one.
     */
    val MUST_USE_ALIAS_SORT: SqlInternalOperator = object : SqlInternalOperator(
        "mustUseAlias",
        SqlKind.OTHER,
        2,
        true,
        ReturnTypes.ARG1,
        InferTypes.FIRST_KNOWN,
        OperandTypes.VARIADIC,
    ) {
        override fun unparse(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
            call.operandList[0].unparse(writer, leftPrec, rightPrec)
        }
    }

    /**
     * Writes each operand in turn at precedence 0 and then the keyword ::bigint.
     */
    val EMULATE_GROUPING_WITH_GROUP_ID: SqlInternalOperator = object : SqlInternalOperator(
        "emulateGroupingWithGroupId",
        SqlKind.OTHER,
    ) {
        override fun unparse(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
            call.getOperandList().forEachIndexed { _, node ->
                node.unparse(writer, 0, 0)
            }
            writer.keyword("::bigint")
        }
    }
}
