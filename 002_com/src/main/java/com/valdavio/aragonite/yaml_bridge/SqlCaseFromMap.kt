/*
 * Builds a LookmlField.SqlCase from a YAML map when it is invoked with an error collector. Two
 * shapes are accepted: an explicit when_clauses list of label/sql maps with an optional else, or a
 * shorthand map whose keys are labels. The builder takes its location from the map's params and
 * reports problems to the collector in build.
 */
package com.valdavio.aragonite.yaml_bridge

import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.model.LookmlField

internal class SqlCaseFromMap(
    private val value: Any?
) : (@ParameterName("fieldErrorCollector") LookmlErrorCollector) -> LookmlField.SqlCase {
    override fun invoke(fieldErrorCollector: LookmlErrorCollector): LookmlField.SqlCase {
        // A value that is not a map throws ClassCastException here, not a collected error.
        val asHash = value as Map<*, *>
        val sqlCaseBuilder = LookmlField.SqlCase.Builder(ModelFromYaml.fileAndLineNumFromParams(asHash))
        if (asHash.containsKey("when_clauses")) {
            val whenClauses = asHash["when_clauses"]
            (whenClauses as? List<*>)?.forEach {
                // getValue throws if a clause lacks label or sql, and a non-string value fails the
                // cast.
                val clause = it as Map<String, *>
                sqlCaseBuilder.addCase(
                    clause.getValue("label") as String,
                    clause.getValue("sql") as String
                )
            }

            // A missing or non-string else passes null.
            sqlCaseBuilder.addElse(asHash["else"] as? String)
        } else {
            // Shorthand form: every non-internal key is a label, "else" is the fallback
            asHash.forEach { label, caseValue ->
                label.toString().let {
                    // For example, {small: "x < 10", else: "big"} gives one case, small with x <
                    // 10, and an else of big, while internal keys add nothing.
                    when {
                        ModelFromYaml.isInternalParam(it) -> {}
                        it == "else" -> sqlCaseBuilder.addElse(caseValue as? String)
                        else -> sqlCaseBuilder.addCase(it, caseValue.toString())
                    }
                }
            }
        }
        return sqlCaseBuilder.build(fieldErrorCollector)
    }

}
