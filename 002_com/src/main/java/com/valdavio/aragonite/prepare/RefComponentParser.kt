/*
 * Handles one reference found in SQL: it decides which promise stands for the reference and
 * appends that promise to the shared components list, so the list follows call order. A bare
 * SQL_TABLE_NAME becomes a placeholder. A view.SQL_TABLE_NAME for a view in the model becomes an
 * error component, a deferred derived-table component, or a promise from preprocessPromise.
 * Anything else is treated as a field and partially activated. The stack holds references already
 * being expanded, so circular chains are reported instead of recursed into.
 */
package com.valdavio.aragonite.prepare

import com.valdavio.aragonite.Aragonite
import com.valdavio.aragonite.interfaces.DerivedTable
import com.valdavio.aragonite.interfaces.ReferencingObject
import com.valdavio.aragonite.model.LookmlErrorTemplate
import com.valdavio.aragonite.model.LookmlExplore
import com.valdavio.aragonite.prepare.Preprocessor.SqlToBeRenderedPromise
import com.valdavio.aragonite.prepare.Preprocessor.SqlToBeRenderedPromise.PreprocessedSqlToBeRenderedPromise
import com.valdavio.lookml_common.LookmlObjectTypes.ReferenceType

internal class RefComponentParser(
    val preprocessor: Preprocessor,
    val forTableName: Boolean,
    val viewContext: String?,
    val referencedBy: ReferencingObject?,
    val stack: Set<String>,
    val errorCheckingOnly: Boolean,
    val turnJoinsOn: Boolean,
    val components: MutableList<SqlToBeRenderedPromise>
) : (String, ReferenceType?) -> Unit {

    override fun invoke(fieldRef: String, refType: ReferenceType?) {

        // Only references ending in .SQL_TABLE_NAME yield a view name, taken as the first
        // dot-separated segment. For example, "orders.SQL_TABLE_NAME" gives "orders", while
        // "orders.id" gives null.
        val viewRef = if (fieldRef.endsWith(".SQL_TABLE_NAME")) {
            fieldRef.split('.').first()
        } else null

        val promise =
            if (fieldRef == "SQL_TABLE_NAME") {
                PreprocessedSqlToBeRenderedPromise(SqlTableNamePlaceholder)
            } else if (viewRef != null && preprocessor.explore.model.hasView(viewRef)) {
                // A view may not use its own SQL_TABLE_NAME while its table name is being built.
                // The issue is logged, and an empty component lets rendering continue.
                if (
                    forTableName &&
                    referencedBy is Aragonite.ViewLike &&
                    viewRef == viewContext
                ) {
                    preprocessor.errorCollector.addIssueFromTemplate(
                        template = LookmlErrorTemplate.CANNOT_REFERENCE_OWN_SQL_TABLE_NAME,
                        fileAndLineNum = referencedBy.fileAndLineNum,
                        templateArgs = listOf(viewRef)
                    )
                    PreprocessedSqlToBeRenderedPromise(SelfReferenceComponent)
                } else {
                    // Non-null is asserted because hasView succeeded just above.
                    val referencedTable = preprocessor.loadTable(viewRef)
                        ?: throw AssertionError("Valid views in model should never return null in loadTable")
                    // The stack holds full "view.SQL_TABLE_NAME" references, so a view already
                    // being expanded in this chain is reported as circular, with the whole chain
                    // listed.
                    if (stack.contains(fieldRef)) {
                        preprocessor.errorCollector.addIssueFromTemplate(
                            template = LookmlErrorTemplate.CIRCULAR_REFERENCE,
                            fileAndLineNum = referencedTable.fileAndLineNum,
                            templateArgs = listOf(stack.joinToString(", "))
                        )
                        PreprocessedSqlToBeRenderedPromise(CircularReferenceComponent)
                    } else {
                        val nextStack = stack + fieldRef
                        // Derived tables are deferred, so requireTable and preprocessing happen
                        // only when the component is invoked, and are skipped in error-checking
                        // mode. Other tables get a promise from preprocessPromise directly.
                        if (referencedTable is DerivedTable) {
                            PreprocessedSqlToBeRenderedPromise(
                                ChildTablePromiseComponent(
                                    parser = this,
                                    viewRef = viewRef,
                                    table = referencedTable,
                                    nextStack = nextStack
                                )
                            )
                        } else {
                            preprocessor.preprocessPromise(
                                sql = referencedTable.sqlTableName(),
                                viewContext = viewRef,
                                fileAndLineNum = referencedTable.fileAndLineNum,
                                stack = nextStack,
                                referencedBy = referencedBy
                            )
                        }
                    }
                }
            } else {
                // Any other reference is qualified against viewContext and treated as a field,
                // including a dotted one whose view is not in the model.
                val refFieldName = LookmlExplore.qualifiedName(fieldRef, viewContext)
                val childPromise = preprocessor.partiallyActivateField(
                    refFieldName,
                    stack,
                    referencedBy,
                    turnJoinsOn
                )
                // A field that cannot be activated is replaced by the literal text "unknown"
                // rather than failing.
                if (childPromise == null)
                    SqlToBeRenderedPromise.Text("unknown")
                else
                    SqlToBeRenderedPromise.ChildFieldPromise(
                        childPromise,
                        refType
                    )
            }
        components.add(promise)
    }
}
