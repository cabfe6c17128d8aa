/*
 * A Table that can also report errors in its own definition.
 */
package com.valdavio.aragonite.interfaces

interface TableWithErrors : Table {
    fun definitionErrors(): LookmlErrorCollector.UpstreamLookmlErrors
}
