/*
 * Shared Calcite settings: parser configuration that keeps unquoted identifiers in their written
 * case, and RelBuilder configuration.
 */
package com.valdavio.algebra

import com.valdavio.algebra.plan.CustomBloatMergeRule
import org.apache.calcite.avatica.util.Casing
import org.apache.calcite.sql.parser.SqlParser
import org.apache.calcite.tools.RelBuilder

class LookerConfigs {
    companion object {
        val PARSER_CONFIG: SqlParser.Config =
            SqlParser.config()
                .withUnquotedCasing(Casing.UNCHANGED)
        val BUILDER_CONFIG: RelBuilder.Config =
            RelBuilder.Config.DEFAULT
                .withDedupAggregateCalls(false)
                .withBloat(CustomBloatMergeRule.bloat)
                .withSimplifyLimit(false)
                .withSimplifyValues(false)
    }
}
