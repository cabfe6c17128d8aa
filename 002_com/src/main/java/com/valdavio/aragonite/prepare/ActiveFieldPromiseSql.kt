/*
 * Renders an active field promise to one SQL string. Each of its SQL components is turned into
 * text, and the pieces are joined in order with no separator.
 */
package com.valdavio.aragonite.prepare

import com.valdavio.aragonite.prepare.Preprocessor.SqlToBeRenderedPromise
import com.valdavio.lookml_common.LookmlUtils

internal class ActiveFieldPromiseSql(
    private val activeFieldPromise: Preprocessor.ActiveFieldPromise
) : () -> String {

    override fun invoke(): String {
        return activeFieldPromise.sqlComponents
            .map {
                // Child field SQL is passed through LookmlUtils.addParens. Text and preprocessed
                // components are used as they are.
                when (it) {
                    is SqlToBeRenderedPromise.Text -> it.str
                    is SqlToBeRenderedPromise.PreprocessedSqlToBeRenderedPromise -> it.sql
                    is SqlToBeRenderedPromise.ChildFieldPromise ->
                        LookmlUtils.addParens(it.activeFieldPromise.sql)
                }
            }.joinToString("")
    }
}
