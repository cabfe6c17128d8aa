/*
 * Turns filter conditions attached to fields into Calcite boolean RexNode expressions, and answers
 * a few planning questions about those conditions. The entry points take a ConditionDef or its
 * list of condition hash maps, and translateConditionHashForField picks a parser by the field's
 * type. The number and string parsers join positive clauses with OR and negated ones with AND, the
 * date parser ORs every clause, and the yes/no parser accepts a single clause. When a parser meets
 * input it can read but not express, it throws the private UnparseableFilter, which the entry
 * point turns into null so callers can fall back to the condition's raw SQL. isStrictSubsetFilter,
 * extractMinimalFilterRange and conditionDefsCanRollup only read the epoch, comparator and
 * interval keys of the maps and build no expressions.
 */
package com.valdavio.algebra

import com.valdavio.dialects.HTDialect
import com.valdavio.lookml_common.DateType.FilterFieldType
import com.valdavio.lookml_common.LookmlObjectTypes
import com.valdavio.lookml_common.LookmlObjectTypes.ConditionDef
import com.valdavio.lookml_common.LookmlObjectTypes.Field
import com.valdavio.lookml_common.LookmlObjectTypes.HeirarchicalTimeFrame
import com.valdavio.lookml_common.LookmlObjectTypes.ReferenceType
import com.valdavio.lookml_common.LookmlObjectTypes.Type
import com.valdavio.lookml_common.LookmlUtils
import java.math.BigDecimal
import java.nio.charset.Charset
import java.util.UUID
import org.apache.calcite.rex.RexCall
import org.apache.calcite.rex.RexLiteral
import org.apache.calcite.rex.RexNode
import org.apache.calcite.rex.RexShuttle
import org.apache.calcite.runtime.CalciteException
import org.apache.calcite.sql.SqlBinaryOperator
import org.apache.calcite.sql.SqlCollation
import org.apache.calcite.sql.SqlKind
import org.apache.calcite.sql.SqlOperator
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable.EQUALS
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable.GREATER_THAN
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable.GREATER_THAN_OR_EQUAL
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable.IS_NOT_NULL
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable.IS_NULL
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable.LESS_THAN
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable.LESS_THAN_OR_EQUAL
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable.LIKE
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable.NOT
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable.NOT_EQUALS
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable.NOT_LIKE
import org.apache.calcite.sql.type.SqlTypeName
import org.apache.calcite.tools.RelBuilder
import org.apache.calcite.util.NlsString

/**
 * Holds no state apart from NATIONAL_ENCODING_PREFIX, which is built once when the object is first
 * loaded from five characters of a random UUID, so its exact text differs from one process to the
 * next.
 */
object FilterTranslator {
    // Prefix put in front of values written as national charset literals (N'...'),
    // so they stay distinct from plain string values.
    val NATIONAL_ENCODING_PREFIX =
        "__LKR_NTNL_ENC_PRFX_" + UUID.randomUUID().toString().substring(0, 5) + "__"

    /**
     * Prefers the structured hash definitions and falls back to the condition's sql only when they
     * are absent or translate to null; a null result overall means the condition could not be
     * expressed for this field.
     */
    fun translateConditionDefForField(
        field: Field,
        relBuilder: RelBuilder,
        conditionDef: ConditionDef,
        fieldRex: RexNode,
        htDialect: HTDialect
    ): RexNode? {
        val parsedFromDef = conditionDef.htConditionHashDefs?.let {
            translateConditionHashForField(field, relBuilder, it, fieldRex, htDialect)
        }
        val sql = conditionDef.sql

        return if (parsedFromDef != null) {
            parsedFromDef
        } else if (sql != null) {
            var sqlWasParseable = false
            val stringBuilder = StringBuilder()
            // The sql is rebuilt piece by piece: literal text is copied through, each reference
            // whose name equals the field's name becomes the placeholder ${0}, and references to
            // any other name add nothing. Example: text A, a reference to the field, then text B
            // gives A${0}B.
            LookmlUtils.parseLookerRefs(sql, { text -> stringBuilder.append(text) }) { varName, referenceType ->
                if (referenceType != null && referenceType != ReferenceType.FILTER) {
                    // Only references with no type or with FILTER are expected, and any other
                    // reference type fails fast with an AssertionError.
                    throw AssertionError("referenceType is not used. Please modify this method or don't pass in a reference type.")
                }
                if (varName == field.name) {
                    sqlWasParseable = true
                    stringBuilder.append("\${0}")
                }
            }
            // Without at least one matching reference the template would not involve the field at
            // all, so null is returned instead of building a predicate.
            if (sqlWasParseable) {
                val sqlTemplate = stringBuilder.toString()
                // The operator is called with fieldRex as its only operand, matching the single
                // placeholder ${0} in the template.
                val operator = Calcite.TemplatedSqlAsBooleanFunctionOperator(sqlTemplate)
                relBuilder.call(operator, fieldRex)
            } else {
                null
            }
        } else {
            null
        }
    }

    /**
     * Types other than string, number, date and yes/no return null. Only UnparseableFilter is
     * caught here, so AssertionErrors from a missing dateType, an unknown date clause type or an
     * unknown comparator still reach the caller.
     */
    fun translateConditionHashForField(
        field: Field,
        relBuilder: RelBuilder,
        htConditionHashDefs: List<Map<String, String>>,
        fieldRex: RexNode,
        htDialect: HTDialect
    ): RexNode? {
        return try {
            when (field.type) {
                Type.STRING -> parseStringType(relBuilder, htConditionHashDefs, fieldRex, htDialect)
                Type.NUMBER -> parseNumberType(relBuilder, htConditionHashDefs, fieldRex)
                Type.DATE -> {
                    // A date field is parsed by the filter type its dateType maps to, so it may be
                    // filtered as a string, as an integer or as a real date.
                    when (field.dateType?.fieldTypeEquivalentForFilter
                        ?: throw AssertionError("Should not have null dateType for date field")) {
                        FilterFieldType.STRING -> parseStringType(
                            relBuilder,
                            htConditionHashDefs,
                            fieldRex,
                            htDialect
                        )
                        FilterFieldType.INTEGER -> parseNumberType(relBuilder, htConditionHashDefs, fieldRex)
                        FilterFieldType.DATE -> parseDateType(
                            relBuilder,
                            htConditionHashDefs,
                            fieldRex,
                            htDialect,
                            field
                        )
                    }
                }
                Type.YESNO -> parseYesNoType(relBuilder, htConditionHashDefs, fieldRex, htDialect)
                else -> null
            }
        } catch (e: UnparseableFilter) {
            null
        }
    }

    /**
     * Conservative check that every row passing the first condition also passes the second. Any
     * case it cannot decide returns false: equal definitions, missing hash definitions, more than
     * one clause on either side, non-date fields, differing normalized types, and missing or
     * non-integer epochs.
     */
    fun isStrictSubsetFilter(field: Field, conditionDefMaybeSubset: ConditionDef?, conditionDefMaybeSuperset: ConditionDef?): Boolean {
        if (conditionDefMaybeSubset == conditionDefMaybeSuperset) return false

        val subDefs = conditionDefMaybeSubset?.htConditionHashDefs ?: return false
        val supDefs = conditionDefMaybeSuperset?.htConditionHashDefs ?: return false

        if (subDefs.size > 1 || supDefs.size > 1) {
            // Only single-condition filters are compared.
            return false
        }

        if (field.type != Type.DATE) {
            // Only date filters are compared.
            return false
        }
        val conditionMaybeSubset = subDefs.first()
        val conditionMaybeSuperset = supDefs.first()

        // between_literal and between count as one type, as do compare_date and compare, so a
        // literal range can be checked against a converted one.
        val subType = normalizeTypeForFilterSubsetCheck(conditionMaybeSubset["type"]) ?: return false
        val supType = normalizeTypeForFilterSubsetCheck(conditionMaybeSuperset["type"]) ?: return false

        if (subType != supType) return false

        when (subType) {
            "between_literal", "between" -> {
                val startEpochSub = (conditionMaybeSubset["start_epoch"])?.toIntOrNull() ?: return false
                val endEpochSub = (conditionMaybeSubset["end_epoch"])?.toIntOrNull() ?: return false
                val startEpochSup = (conditionMaybeSuperset["start_epoch"])?.toIntOrNull() ?: return false
                val endEpochSup = (conditionMaybeSuperset["end_epoch"])?.toIntOrNull() ?: return false
                // Ranges nest when the superset starts no later and ends no earlier. Example: sub
                // 10..20 inside sup 5..25 gives true, while sub 10..30 gives false; equal ranges
                // also give true.
                return startEpochSup <= startEpochSub && endEpochSup >= endEpochSub
            }
            "compare_date", "compare" -> {
                val subComparator = conditionMaybeSubset["comparator"] ?: return false
                val supComparator = conditionMaybeSuperset["comparator"] ?: return false
                val epochSub = (conditionMaybeSubset["epoch"])?.toIntOrNull() ?: return false
                val epochSup = (conditionMaybeSuperset["epoch"])?.toIntOrNull() ?: return false
                // The comparators must match or share their first character, so < pairs with <=
                // and > pairs with >=. Two = comparators reach the final else branch and return
                // false.
                if (subComparator == supComparator || subComparator[0] == supComparator[0]) {
                    return if (subComparator == "<" || subComparator == "<=") {
                        // An inclusive bound fits inside a strict one only if it lies strictly
                        // within it. Example: sub <= 100 inside sup < 100 needs 100 < 100, which
                        // is false. Sub < 100 inside sup <= 100 holds, since 100 <= 100.
                        if (subComparator == "<=" && supComparator == "<") {
                            epochSub < epochSup
                        } else {
                            epochSub <= epochSup
                        }
                    } else if (subComparator == ">" || subComparator == ">=") {
                        // This mirrors the upper-bound case: sub >= 50 fits in sup > 40 because 50
                        // > 40, but it does not fit in sup > 50.
                        if (subComparator == ">=" && supComparator == ">") {
                            epochSub > epochSup
                        } else {
                            epochSub >= epochSup
                        }
                    } else {
                        false
                    }
                } else {
                    return false
                }
            }
            else -> return false
        }
    }
    /**
     * Gives a rough width for the narrowest epoch-based filter across all of the request's
     * conditions, where a smaller value means a tighter filter. Long.MAX_VALUE means no clause
     * carries epoch keys.
     */
    fun extractMinimalFilterRange(request: Request): Long {
        val htConditionHashDefs: List<Map<String, String>> =
            request.conditionDefs.values.flatMap { conditionDef ->
                conditionDef.htConditionHashDefs
                    ?: emptyList()
            }

        // One-sided comparisons are placed around Long.MAX_VALUE / 2. A < or <= bound adds its
        // epoch, since a later upper bound admits more rows, and any other comparator subtracts
        // it. Example: start_epoch 1000 and end_epoch 4600 give 3600, far below any one-sided
        // value while epochs stay small next to MAX / 2. A non-numeric epoch throws
        // NumberFormatException instead of being skipped.
        val filtersWithRanges: List<Long> = htConditionHashDefs.mapNotNull { hashDef ->
            if (hashDef.containsKey("epoch")) {
                val isLt = hashDef["comparator"] == "<" || hashDef["comparator"] == "<="
                if (isLt) {
                    Long.MAX_VALUE / 2 + hashDef.getValue("epoch").toLong()
                } else {
                    Long.MAX_VALUE / 2 - hashDef.getValue("epoch").toLong()
                }
            } else if (hashDef.containsKey("start_epoch") && hashDef.containsKey("end_epoch")) {
                hashDef.getValue("end_epoch").toLong() - hashDef.getValue("start_epoch").toLong()
            } else {
                null
            }
        }

        return if (filtersWithRanges.isEmpty()) {
            Long.MAX_VALUE
        } else {
            // The list was checked to be non-empty, so minOrNull cannot return null here.
            filtersWithRanges.minOrNull()!!
        }
    }

    /**
     * Unknown or null types pass through unchanged, and the caller returns false on null.
     */
    private fun normalizeTypeForFilterSubsetCheck(filterType: String?): String? {
        return when (filterType) {
            "between_literal" -> "between"
            "compare_date" -> "compare"
            else -> filterType
        }
    }

    /**
     * Thrown by the parsers when a clause can be read but not expressed;
     * translateConditionHashForField catches it and returns null.
     */
    private class UnparseableFilter : RuntimeException()

    /**
     * Builds one predicate per clause and ORs them, so extra date clauses widen the match. Range
     * clauses become dialect SQL text with ${0} where the field goes. An unknown clause type
     * throws AssertionError, which no caller here catches.
     */
    private fun parseDateType(
        relBuilder: RelBuilder,
        htConditionHashDefs: List<Map<String, String>>,
        fieldRex: RexNode,
        htDialect: HTDialect,
        field: Field
    ): RexNode {
        return relBuilder.or(htConditionHashDefs.map { hashDef: Map<String, String> ->
            when (hashDef["type"]) {
                "between_literal" -> {
                    // between_literal hands start and end to the dialect unchanged, while between
                    // below first passes each one through sqlConstantDate.
                    val subbableSql = htDialect.sqlBetweenDates(hashDef["start"], "\${0}", hashDef["end"])
                    // When the clause also carries an unconverted_start that differs from start, a
                    // second template is built from the unconverted bounds. Both templates are
                    // then kept in a DeconvertibleTemplatedDateFilter together with the field's
                    // data type; otherwise only the converted template is used.
                    val operator = if (hashDef["unconverted_start"] != null && hashDef["unconverted_start"] != hashDef["start"]) {
                        val unconvertedSubbableSql = htDialect.sqlBetweenDates(
                            hashDef["unconverted_start"],
                            "\${0}",
                            hashDef["unconverted_end"]
                        )
                        Calcite.DeconvertibleTemplatedDateFilter(
                            subbableSql,
                            unconvertedSubbableSql,
                            field.dataType
                        )
                    } else {
                        Calcite.TemplatedSqlAsBooleanFunctionOperator(subbableSql)
                    }
                    relBuilder.call(operator, fieldRex)
                }
                "between" -> {
                    val start = htDialect.sqlConstantDate(hashDef["start"])
                    val end = htDialect.sqlConstantDate(hashDef["end"])
                    val subbableSql = htDialect.sqlBetweenDates(start, "\${0}", end)
                    val operator = if (hashDef["unconverted_start"] != null && hashDef["unconverted_start"] != hashDef["start"]) {
                        val unconvertedSubbableSql = htDialect.sqlBetweenDates(
                            htDialect.sqlConstantDate(hashDef["unconverted_start"]),
                            "\${0}",
                            htDialect.sqlConstantDate(hashDef["unconverted_end"])
                        )
                        Calcite.DeconvertibleTemplatedDateFilter(
                            subbableSql,
                            unconvertedSubbableSql,
                            field.dataType
                        )
                    } else {
                        Calcite.TemplatedSqlAsBooleanFunctionOperator(subbableSql)
                    }
                    relBuilder.call(operator, fieldRex)
                }
                "is_not_null" -> relBuilder.call(IS_NOT_NULL, fieldRex)
                "is_null" -> relBuilder.call(IS_NULL, fieldRex)
                "compare_date", "compare" -> {
                    var op: SqlOperator = getComparatorOp(hashDef["comparator"])
                    // compare_date truncates the date through the dialect and never reads
                    // unconverted_date. compare keeps the date text as it is, and when
                    // unconverted_date differs it wraps the comparator in
                    // DeconvertibleBinaryOpDateFilter with the unconverted literal. Each date is a
                    // string literal wrapped in UNTYPED_AS_IS.
                    val date = if (hashDef["type"] == "compare_date") {
                        relBuilder.call(Calcite.UNTYPED_AS_IS, relBuilder.literal(htDialect.sqlDateTruncToDate(hashDef["date"], field.dataType?.lookml())))
                    } else if (hashDef["unconverted_date"] != null && hashDef["unconverted_date"] != hashDef["date"]) {
                        val unconvertedDateLiteralRex = relBuilder.call(Calcite.UNTYPED_AS_IS, relBuilder.literal(hashDef["unconverted_date"]))
                        op = Calcite.DeconvertibleBinaryOpDateFilter(unconvertedDateLiteralRex, op)
                        relBuilder.call(Calcite.UNTYPED_AS_IS, relBuilder.literal(hashDef["date"]))
                    } else {
                        relBuilder.call(Calcite.UNTYPED_AS_IS, relBuilder.literal(hashDef["date"]))
                    }

                    // The field is always the left operand, so comparator < with date d yields
                    // field < d.
                    relBuilder.call(
                        op,
                        fieldRex,
                        date
                    )
                }
                else -> throw AssertionError("Unexpected type " + hashDef["type"])
            }
        })
    }

    /**
     * Both <> and != map to NOT_EQUALS. Null or any other text throws AssertionError, which
     * translateConditionHashForField does not turn into null.
     */
    private fun getComparatorOp(opString: String?): SqlBinaryOperator {
        return when (opString) {
            "=" -> EQUALS
            "<>" -> NOT_EQUALS
            "!=" -> NOT_EQUALS
            "<" -> LESS_THAN
            "<=" -> LESS_THAN_OR_EQUAL
            ">" -> GREATER_THAN
            ">=" -> GREATER_THAN_OR_EQUAL
            else -> throw AssertionError("Unknown comparison operator $opString")
        }
    }

    /**
     * Sorts each clause into one of four lists, by whether it is negated through a not key and
     * whether it is a plain number or a range-like condition. Plain numbers are then merged into =
     * or IN. Example: clauses 5, 7, not 3 and num_to_num 1..2 give (BETWEEN 1 AND 2 OR field IN
     * (5, 7)) AND (field <> 3 OR field IS NULL).
     */
    private fun parseNumberType(
        relBuilder: RelBuilder,
        htConditionHashDefs: List<Map<String, String>>,
        fieldRex: RexNode
    ): RexNode {
        val singleNums: MutableList<RexNode> = ArrayList()
        val negSingleNums: MutableList<RexNode> = ArrayList()
        val posNonSingularRexNodes: MutableList<RexNode> = ArrayList()
        val negNonSingularRexNodes: MutableList<RexNode> = ArrayList()
        for (fdef in htConditionHashDefs) {
            val negative = fdef.containsKey("not")
            try {
                // Range-like keys are tried first, and single_number is used only when none of
                // them applies; a clause with neither is unparseable.
                val nonSingularRexNode = parseNonSingularNumericFilter(fdef, relBuilder, fieldRex, negative)
                if (nonSingularRexNode != null) {
                    if (negative) {
                        negNonSingularRexNodes.add(nonSingularRexNode)
                    } else {
                        posNonSingularRexNodes.add(nonSingularRexNode)
                    }
                } else if (fdef.containsKey("single_number")) {
                    val literal = relBuilder.literal(BigDecimal(fdef.getValue("single_number")))
                    if (negative) {
                        negSingleNums.add(literal)
                    } else {
                        singleNums.add(literal)
                    }
                } else {
                    // Some filter we parsed and don't know how to handle
                    throw UnparseableFilter()
                }
            } catch (e: NumberFormatException) {
                // Malformed number in the filter
                throw UnparseableFilter()
            }
        }
        if (singleNums.isNotEmpty()) {
            // Duplicates are dropped through a set, so the value 5 given twice yields field = 5
            // rather than an IN list.
            val uniqueSingles: Collection<RexNode> = singleNums.toSet()
            if (uniqueSingles.size == 1) {
                val node = relBuilder.call(SqlStdOperatorTable.EQUALS, fieldRex, uniqueSingles.first())
                posNonSingularRexNodes.add(node)
            } else {
                val node = relBuilder.`in`(fieldRex, uniqueSingles)
                posNonSingularRexNodes.add(node)
            }
        }
        // Negated single numbers mirror this: one value gives <>, and several give NOT (field IN
        // (...)).
        if (negSingleNums.isNotEmpty()) {
            val uniqueSingles: Collection<RexNode> = negSingleNums.toSet()
            if (uniqueSingles.size == 1) {
                val node = relBuilder.call(SqlStdOperatorTable.NOT_EQUALS, fieldRex, uniqueSingles.first())
                negNonSingularRexNodes.add(node)
            } else {
                val rexForIn = relBuilder.`in`(fieldRex, uniqueSingles)
                val node = relBuilder.call(SqlStdOperatorTable.NOT, rexForIn)
                negNonSingularRexNodes.add(node)
            }
        }

        val negRex = if (negNonSingularRexNodes.isNotEmpty()) {
            combineNegCondsWithProperNullHandling(negNonSingularRexNodes, relBuilder, fieldRex)
        } else {
            null
        }

        val posRex = if (posNonSingularRexNodes.isNotEmpty()) {
            val positiveOrs = relBuilder.or(posNonSingularRexNodes)
            // A positive OR made of a > or >= bound, a < or <= bound and IS NULL that together
            // admit every value is replaced by TRUE. Example: > 5 OR < 10 OR IS NULL.
            if (!isSpecialGreaterThanLessThanOrIsNull(positiveOrs)) {
                positiveOrs
            } else {
                relBuilder.literal(true)
            }
        } else {
            null
        }

        // With both halves present, a row must satisfy some positive clause and avoid every
        // negated one. An empty clause list reaches the AssertionError.
        return if (posRex != null && negRex != null) relBuilder.and(posRex, negRex) else (
            posRex ?: negRex
                ?: throw AssertionError("Should never have an empty filter passed into parseNumberType")
            )
    }

    /**
     * Uses the first key found, in the order null, num_to_num, num_to, to_num, relational_single,
     * relational_double; a clause with none of them returns null. num_to uses only lower as an
     * inclusive minimum and to_num only upper as an inclusive maximum. relational_double ANDs its
     * two comparisons, for example > 1 AND < 9, and a negative clause is wrapped in NOT.
     */
    private fun parseNonSingularNumericFilter(fdef: Map<String, String>, relBuilder: RelBuilder, fieldRex: RexNode, negative: Boolean): RexNode? {
        val node = if (fdef.containsKey("null")) {
            relBuilder.call(SqlStdOperatorTable.IS_NULL, fieldRex)
        } else if (fdef.containsKey("num_to_num")) {
            val upBoundRex = relBuilder.literal(BigDecimal(fdef.getValue("upper")))
            val lowBoundRex = relBuilder.literal(BigDecimal(fdef.getValue("lower")))
            relBuilder.call(Calcite.SIMPLE_BETWEEN, fieldRex, lowBoundRex, upBoundRex)
        } else if (fdef.containsKey("num_to")) {
            val numRex = relBuilder.literal(BigDecimal(fdef.getValue("lower")))
            relBuilder.call(
                SqlStdOperatorTable.GREATER_THAN_OR_EQUAL,
                fieldRex,
                numRex
            )
        } else if (fdef.containsKey("to_num")) {
            val numRex = relBuilder.literal(BigDecimal(fdef.getValue("upper")))
            relBuilder.call(
                SqlStdOperatorTable.LESS_THAN_OR_EQUAL,
                fieldRex,
                numRex
            )
        } else if (fdef.containsKey("relational_single")) {
            val numRex = relBuilder.literal(BigDecimal(fdef.getValue("number")))
            val op = getComparatorOp(fdef["relational_op"])
            relBuilder.call(op, fieldRex, numRex)
        } else if (fdef.containsKey("relational_double")) {
            val numRex1 = relBuilder.literal(BigDecimal(fdef.getValue("number1")))
            val op1 = getComparatorOp(fdef["relational_op1"])
            val comp1 = relBuilder.call(
                op1,
                fieldRex,
                numRex1
            )
            val numRex2 = relBuilder.literal(BigDecimal(fdef.getValue("number2")))
            val op2 = getComparatorOp(fdef["relational_op2"])
            val comp2 = relBuilder.call(
                op2,
                fieldRex,
                numRex2
            )
            relBuilder.and(comp1, comp2)
        } else {
            null
        }
        return if (node != null && negative) {
            relBuilder.call(SqlStdOperatorTable.NOT, node)
        } else {
            node
        }
    }

    /**
     * Matches a whole value that starts and ends with three single quotes, such as '''abc''';
     * DOT_MATCHES_ALL lets the content span several lines.
     */
    private val tripleQuotedRegex = "^'''.*'''\$".toRegex(RegexOption.DOT_MATCHES_ALL)

    /**
     * Splits clauses into exact and inexact by the exact key, then each into negated and positive
     * by the neg key. Inexact clauses become one predicate each, while exact ones merge into a
     * single = or IN. Negatives are ANDed with null handling, positives are ORed, and the two
     * halves are ANDed.
     */
    private fun parseStringType(
        relBuilder: RelBuilder,
        htConditionHashDefs: List<Map<String, String>>,
        fieldRex: RexNode,
        htDialect: HTDialect
    ): RexNode {
        try {
            val (exactConditions, notExactConditions) = htConditionHashDefs.partition { hashDef: Map<String, String> ->
                hashDef["exact"] == "true"
            }
            val (negExact, posExact) = exactConditions.partition { hashDef: Map<String, String> ->
                hashDef["neg"] == "true"
            }
            val (negInexact, posInexact) = notExactConditions.partition { hashDef: Map<String, String> ->
                hashDef["neg"] == "true"
            }

            // The lists are mapped in order, so index 0 is the negated list and the destructured
            // pair comes out negatives first. The lists are mutable so the exact conditions can be
            // appended below.
            val (negRexes, posRexes) = listOf(negInexact, posInexact).mapIndexed { index, conds ->
                val isNeg = index == 0
                conds.map { hashDef: Map<String, String> ->
                    interpretStringFilterClause(hashDef, isNeg, relBuilder, fieldRex, htDialect)
                }.toMutableList()
            }
            if (negExact.isNotEmpty()) {
                val exactRexCondition = exactFiltersToRexNode(negExact, relBuilder, fieldRex, htDialect)
                val node = relBuilder.call(NOT, exactRexCondition)
                negRexes.add(node)
            }
            if (posExact.isNotEmpty()) {
                val exactRexCondition = exactFiltersToRexNode(posExact, relBuilder, fieldRex, htDialect)
                posRexes.add(exactRexCondition)
            }

            val negCombinedRex = if (negRexes.isNotEmpty()) {
                combineNegCondsWithProperNullHandling(negRexes, relBuilder, fieldRex)
            } else {
                null
            }
            val finalRexes = if (posRexes.isNotEmpty() && negCombinedRex != null) {
                val posRex = relBuilder.or(posRexes)
                relBuilder.and(posRex, negCombinedRex)
            } else {
                negCombinedRex ?: relBuilder.or(posRexes)
            }
            // LIKE '%' OR IS NULL admits every row, so it is replaced by TRUE.
            val node = if (isSpecialCaseMatchesAllWildcardOrIsNull(finalRexes)) {
                relBuilder.literal(true)
            } else {
                finalRexes
            }
            return node
        } catch (e: CalciteException) {
            // Only Calcite errors whose lower-cased message mentions failing to encode become
            // UnparseableFilter; every other Calcite error propagates.
            if (e.message?.lowercase()?.contains("failed to encode") == true) {
                throw UnparseableFilter()
            }
            throw e
        }
    }

    /**
     * Handles only a single clause with a yesno_exact_filter value. Anything else returns null
     * rather than throwing, and the caller passes that null on.
     */
    private fun parseYesNoType(
        relBuilder: RelBuilder,
        htConditionHashDefs: List<Map<String, String>>,
        fieldRex: RexNode,
        htDialect: HTDialect
    ): RexNode? {
        if (htConditionHashDefs.size != 1) return null

        val singleDef = htConditionHashDefs.first()
        val exactYesNo = singleDef["yesno_exact_filter"] ?: return null
        // For dialects without booleans, the field is rewritten as CASE WHEN field THEN 1 ELSE 0
        // END = 1 so that it can serve as a predicate.
        val fixedUpFieldRex = if (htDialect.supportsBooleans()) {
            fieldRex
        } else {
            val whenYesThen = relBuilder.call(SqlStdOperatorTable.CASE, fieldRex, relBuilder.literal(1), relBuilder.literal(0))
            relBuilder.equals(whenYesThen, relBuilder.literal(1))
        }
        // yes and no match case-insensitively, and any other value returns null.
        return if (exactYesNo.equals("yes", ignoreCase = true)) {
            fixedUpFieldRex
        } else if (exactYesNo.equals("no", ignoreCase = true)) {
            // Dialects whose name starts with this prefix write no as CASE ... = 0, which is true
            // for both false and null because a null condition takes the ELSE branch. Other
            // dialects use NOT field OR field IS NULL to keep null rows.
            if (htDialect.dialectName().startsWith("denodo")) {
                val whenYesThen = relBuilder.call(SqlStdOperatorTable.CASE, fixedUpFieldRex, relBuilder.literal(1), relBuilder.literal(0))
                relBuilder.equals(whenYesThen, relBuilder.literal(0))
            } else {
                relBuilder.or(relBuilder.not(fixedUpFieldRex), relBuilder.isNull(fixedUpFieldRex))
            }
        } else {
            null
        }
    }

    /**
     * Recognizes exactly a two-operand OR of an IS NULL and a LIKE whose pattern is the literal %,
     * in either order; together the two admit every row.
     */
    private fun isSpecialCaseMatchesAllWildcardOrIsNull(rexNode: RexNode): Boolean {
        if (rexNode !is RexCall) return false
        if (rexNode.op != SqlStdOperatorTable.OR) return false
        if (rexNode.operands.size != 2) return false

        val likeOp = rexNode.operands.firstOrNull { operand ->
            operand is RexCall && operand.op.kind == SqlKind.LIKE
        } as RexCall?
        val isNullOp = rexNode.operands.firstOrNull { operand ->
            operand is RexCall && operand.op.kind == SqlKind.IS_NULL
        } as RexCall?
        if (likeOp == null || isNullOp == null) return false

        if (likeOp.operands.size != 2) return false
        return (likeOp.operands.last() as? RexLiteral)?.getValueAs(String::class.java) == "%"
    }

    /**
     * Recognizes a three-operand OR of a lower bound, an upper bound and IS NULL whose bounds
     * overlap. That holds when the > or >= value is below the < or <= value, or when the values
     * are equal and at least one bound is inclusive. Example: >= 5 OR < 5 OR IS NULL matches, but
     * > 5 OR < 5 OR IS NULL does not, since 5 itself is excluded.
     */
    private fun isSpecialGreaterThanLessThanOrIsNull(rexNode: RexNode): Boolean {
        if (rexNode !is RexCall) return false
        if (rexNode.op != SqlStdOperatorTable.OR) return false
        if (rexNode.operands.size != 3) return false

        val gtOp = rexNode.operands.firstOrNull { operand ->
            operand is RexCall && (
                operand.op.kind == SqlKind.GREATER_THAN ||
                    operand.op.kind == SqlKind.GREATER_THAN_OR_EQUAL
                )
        } as RexCall?
        val ltOp = rexNode.operands.firstOrNull { operand ->
            operand is RexCall && (
                operand.op.kind == SqlKind.LESS_THAN ||
                    operand.op.kind == SqlKind.LESS_THAN_OR_EQUAL
                )
        } as RexCall?
        val isNullOp = rexNode.operands.firstOrNull { operand ->
            operand is RexCall && operand.op.kind == SqlKind.IS_NULL
        } as RexCall?
        if (gtOp == null || ltOp == null || isNullOp == null) return false

        if (gtOp.operands.size != 2) return false
        if (gtOp.operands.last() !is RexLiteral) return false
        if (ltOp.operands.size != 2) return false
        if (ltOp.operands.last() !is RexLiteral) return false

        // Literal values are compared through Comparable. A null lower bound fails the first test
        // and can then only match a null upper bound.
        val gtVal = (gtOp.operands.last() as RexLiteral).value as Comparable<*>?
        val ltVal = (ltOp.operands.last() as RexLiteral).value as Comparable<*>?

        return gtVal != null && (gtVal as Comparable<Any?>).compareTo(ltVal) < 0 ||
            gtVal == ltVal && (gtOp.op.kind == SqlKind.GREATER_THAN_OR_EQUAL || ltOp.op.kind == SqlKind.LESS_THAN_OR_EQUAL)
    }

    /**
     * Negated clauses are ANDed, then OR field IS NULL is added, because a comparison such as
     * field <> 3 is unknown for a null field and would otherwise drop null rows. Example: not 3
     * gives (field <> 3) OR field IS NULL.
     */
    private fun combineNegCondsWithProperNullHandling(negRexes: List<RexNode>, relBuilder: RelBuilder, fieldRex: RexNode): RexNode {
        val negCombinedRexWithoutNullHandling = relBuilder.and(negRexes)
        val isNullRex = relBuilder.isNull(fieldRex)
        var hadExplicitNull = false

        // The shuttle only inspects. It walks every call in the ANDed tree, nested ones included,
        // and records whether any IS NULL or IS NOT NULL appears; the tree it returns is
        // discarded.
        val anyNegShuttle = object : RexShuttle() {
            override fun visitCall(rexCall: RexCall): RexNode {
                if (rexCall.op == SqlStdOperatorTable.IS_NOT_NULL ||
                    rexCall.op == SqlStdOperatorTable.IS_NULL
                ) {
                    hadExplicitNull = true
                }
                return super.visitCall(rexCall)
            }
        }
        negCombinedRexWithoutNullHandling.accept(anyNegShuttle)

        return if (hadExplicitNull) { // Explicit not equal NULL overrides the automatic null handling.
            negCombinedRexWithoutNullHandling
        } else {
            relBuilder.or(negCombinedRexWithoutNullHandling, isNullRex)
        }
    }

    /**
     * Each exact value is unquoted and built as a UTF16 character literal, cast to a VARCHAR with
     * UTF16 charset and implicit collation. One value gives field = value, and several give field
     * IN (...).
     */
    private fun exactFiltersToRexNode(
        exactFilters: List<Map<String, String>>,
        relBuilder: RelBuilder,
        fieldRex: RexNode,
        htDialect: HTDialect
    ): RexNode {
        val varCharType = relBuilder.typeFactory.createTypeWithCharsetAndCollation(
            relBuilder.typeFactory.createSqlType(SqlTypeName.VARCHAR),
            Charset.forName("UTF16"),
            SqlCollation.IMPLICIT
        )
        val rexes = exactFilters.map { hashDef ->
            var cleanFilter: String? = removeRedundantHTQuotes(hashDef["value"], htDialect)
            // The N' check runs on the raw value, because the unquoted value has already lost its
            // N.
            if (hashDef["value"]?.startsWith("N'") == true) {
                // Mark national charset literals (N'...') so they stay distinct from plain string values.
                cleanFilter = NATIONAL_ENCODING_PREFIX + cleanFilter
            }
            val charLiteral = relBuilder.rexBuilder.makeCharLiteral(NlsString(cleanFilter, "UTF16", null))
            relBuilder.rexBuilder.makeCast(varCharType, charLiteral)
        }
        val exactRexCondition = if (rexes.size == 1) {
            relBuilder.call(EQUALS, fieldRex, rexes.first())
        } else {
            relBuilder.`in`(fieldRex, rexes)
        }
        return exactRexCondition
    }

    /**
     * Values not wrapped in single quotes, optionally after N, are returned unchanged. Example:
     * 'it''s' becomes it's on a dialect that doubles quotes, and 'it\'s' becomes it's on one that
     * escapes with backslashes. On standard SQL syntax, '''abc''' first collapses to 'abc' and
     * then to abc.
     */
    fun removeRedundantHTQuotes(stringVal: String?, htDialect: HTDialect): String? {
        // Not a full parser for quoted SQL strings: it only strips the outer quotes (and an N, n or _utf8 prefix)
        // and unescapes the dialect's escaped single quotes.
        if (stringVal == null || !stringVal.matches("^[N]?'.*'$".toRegex(RegexOption.DOT_MATCHES_ALL))
        ) {
            return stringVal
        }
        val escapeQuote = if (htDialect.escapesQuotesWithBackslashes()) "\\'" else "''"
        val stringValPrepared = if (Dialects.isStandardSqlSyntax(htDialect) && tripleQuotedRegex.matches(
                stringVal
            )
        ) {
            stringVal.replace("'''", "'")
        } else {
            stringVal
        }
        return stringValPrepared.replace("^(N|n|_utf8)?'|'$".toRegex(), "").replace(escapeQuote, "'")
    }

    /**
     * True for a value in single quotes whose inner quotes all appear escaped as '' or \', or for
     * a triple-quoted value on standard SQL syntax. Example: 'a''b' is simple and 'a'b' is not.
     * Null, unquoted text and values with an N prefix are not simple.
     */
    private fun isSimpleString(stringVal: String?, htDialect: HTDialect): Boolean {
        if (stringVal == null) return false
        if (Dialects.isStandardSqlSyntax(htDialect) && tripleQuotedRegex.matches(stringVal)) {
            return true
        }
        return "^'(?:''|\\\\'|[^'])*'$".toRegex().matches(stringVal)
    }

    /**
     * Builds one predicate for an inexact clause. Bare NULL and EMPTY are allowed besides quoted
     * strings, while clauses with binary_syntax false or no operator are unparseable.
     */
    private fun interpretStringFilterClause(
        hashDef: Map<String, String>,
        isNeg: Boolean,
        relBuilder: RelBuilder,
        fieldRex: RexNode,
        htDialect: HTDialect
    ): RexNode {
        val rawValue = hashDef["value"]
        if (!(isSimpleString(rawValue, htDialect) || rawValue == "NULL" || rawValue == "EMPTY")) {
            throw UnparseableFilter()
        }
        if (hashDef["binary_syntax"] == "false") {
            throw UnparseableFilter()
        }
        val operatorString = hashDef["operator"]
        if (operatorString == null || operatorString == "") {
            throw UnparseableFilter()
        }

        val operator = when (operatorString) {
            "=" -> EQUALS
            "!=" -> NOT_EQUALS
            "<>" -> NOT_EQUALS
            "LIKE" -> LIKE
            "NOT LIKE" -> NOT_LIKE
            else -> {
                // Any other operator is placed as SQL text between the field and the value.
                Calcite.TemplatedSqlAsBooleanFunctionOperator("(\${0}) $operatorString \${1}")
            }
        }
        // The NULL and EMPTY checks run after unquoting and ignore case, so a quoted 'null' or
        // 'empty' is also treated as the keyword. For both, the clause's operator is not used.
        val value = removeRedundantHTQuotes(rawValue, htDialect)
        val nullOp = if (isNeg) IS_NOT_NULL else IS_NULL
        if (value?.uppercase() == "NULL") {
            return relBuilder.call(nullOp, fieldRex)
        } else if (value?.uppercase() == "EMPTY") {
            // EMPTY compares the dialect's character length with 0. The positive form gives length
            // = 0 OR IS NULL; the negated form gives length <> 0 AND IS NOT NULL, so it excludes
            // both empty and null values.
            val emptyCond = relBuilder.call(
                if (isNeg) NOT_EQUALS else EQUALS,
                relBuilder.call(
                    Calcite.CharLengthOp(
                        htDialect
                    ),
                    fieldRex
                ),
                relBuilder.literal(0)
            )
            return if (isNeg) {
                relBuilder.and(emptyCond, relBuilder.call(nullOp, fieldRex))
            } else {
                relBuilder.or(emptyCond, relBuilder.call(nullOp, fieldRex))
            }
        } else {
            // Any other value becomes a plain literal on the right of the chosen operator.
            return relBuilder.call(operator, fieldRex, relBuilder.literal(value))
        }
    }

    /**
     * Returns whether data filtered by this condition can be rolled up. A condition without an interval
     * always can; otherwise every filter value must carry an interval that is not smaller than the
     * condition's interval.
     */
    fun conditionDefsCanRollup(
        conditionDef: ConditionDef
    ): Boolean {
        if (conditionDef.interval == HeirarchicalTimeFrame.NONE) {
            return true
        }
        val nonCompatibleRollups = conditionDef.interval.smaller()

        val htConditionHashDefs = conditionDef.htConditionHashDefs

        // A condition without hash definitions has no values to check, so it can roll up.
        if (htConditionHashDefs != null) {
            for (hashDef in htConditionHashDefs) {
                val filterValGranularity = LookmlObjectTypes.getIntervalTimeFrame(hashDef["interval"])
                if (nonCompatibleRollups.contains(filterValGranularity) ||
                    filterValGranularity == HeirarchicalTimeFrame.NONE
                ) {
                    return false
                }
            }
        }
        return true
    }
}
