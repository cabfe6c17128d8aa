/*
 * Callback that wraps each piece of plain text in a Text promise and appends it to the shared
 * components list, keeping text in call order.
 */
package com.valdavio.aragonite.prepare

import com.valdavio.aragonite.prepare.Preprocessor.SqlToBeRenderedPromise

internal class TextComponentAdder(
    private val components: MutableList<SqlToBeRenderedPromise>
) : (String) -> Unit {

    override fun invoke(text: String) {
        components.add(SqlToBeRenderedPromise.Text(text))
    }
}
