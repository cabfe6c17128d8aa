/*
 * Adapts a LookmlView to the Table interface, forwarding its location, name and SQL table name,
 * and it never reports an aggregate reference error.
 */
package com.valdavio.aragonite.yaml_bridge

import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.ReferencingObject
import com.valdavio.aragonite.interfaces.Table
import com.valdavio.aragonite.model.LookmlView

internal class AnonymousTable(private val view: LookmlView) : Table {
    override val fileAndLineNum: LookmlErrorCollector.FileAndLineNumber = view.fileAndLineNum
    override val name: String = view.name
    /**
     * This is read from the view on each call, unlike name and fileAndLineNum, which are copied
     * when the object is built.
     */
    override fun sqlTableName(): String = view.sqlTableName
    override fun aggregateReferenceError(): ReferencingObject.AggregteReferenceErrorType? = null
}
