/*
 * Deferred producer of a derived table's preprocessed SQL, built by RefComponentParser. The table
 * is only required and preprocessed when the string is actually requested.
 */
package com.valdavio.aragonite.prepare

import com.valdavio.aragonite.interfaces.DerivedTable
import com.valdavio.aragonite.interfaces.Table

internal class ChildTablePromiseComponent(
    private val parser: RefComponentParser,
    private val viewRef: String,
    private val table: Table,
    private val nextStack: Set<String>
) : () -> String {

    override fun invoke(): String {
        return if (parser.errorCheckingOnly) {
            // don't bother preprocessing
            ""
        } else {
            // The cast holds because the parser builds this only for a DerivedTable. requireTable
            // runs before preprocessing, and nextStack carries the reference chain used for
            // circular checks.
            parser.preprocessor.requireTable(viewRef, table as DerivedTable)
            parser.preprocessor.preprocess(
                sql = table.sqlTableName(),
                viewContext = viewRef,
                fileAndLineNum = table.fileAndLineNum,
                stack = nextStack
            )
        }
    }
}
