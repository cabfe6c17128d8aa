/*
 * Lazily renders a derived table's WITH-clause SQL through the preprocessor as derived-table
 * liquid, using the table's name as the view context.
 */
package com.valdavio.aragonite.prepare

import com.valdavio.aragonite.interfaces.LiquidHandler

internal class DerivedTableRenderedWith(
    private val liquid: Preprocessor.DerivedTableWithLiquid
) : () -> LookmlLiquidRenderer.MultiContextLiquidRenderResult? {

    override fun invoke(): LookmlLiquidRenderer.MultiContextLiquidRenderResult? {
        // The result is null when the table has no WITH-clause SQL, and the preprocessor is then
        // never called.
        return liquid.dt.sqlForWithClause()?.let {
            liquid.preprocessor.preprocessAndRender(
                sql = it,
                viewContext = liquid.name,
                fileAndLineNum = liquid.fileAndLineNum,
                liquidRenderType = LiquidHandler.LiquidRenderType.DERIVED_TABLE
            )
        }
    }
}
