package com.valdavio.aragonite.interfaces

/**
 * An object that is rendered as an SQL table name.
 */
interface Table : ReferencingObject {
    fun sqlTableName(): String
    /**
     * Narrows the inherited nullable location, so every table reports a file and line.
     */
    override val fileAndLineNum: LookmlErrorCollector.FileAndLineNumber
}
