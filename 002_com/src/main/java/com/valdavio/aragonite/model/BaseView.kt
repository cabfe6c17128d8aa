/*
 * Builds a LookmlView serving as an explore's base view from the given name, fields, table name,
 * location and label. It takes isDerivedTable from the source view, and also that view's
 * definition errors when no upstream errors are passed. Each field map entry is cast to a String
 * key and a LookmlField value.
 */
package com.valdavio.aragonite.model

import com.valdavio.aragonite.interfaces.LocalizableString
import com.valdavio.aragonite.interfaces.LookmlErrorCollector

// View used as an explore's base view; remembers the name of the view it was built from.
class BaseView(
    val explore: LookmlExplore,
    viewThatIsBase: LookmlView,
    val overrideBaseViewName: String,
    declaredName: String,
    fieldsByName: Map<Any?, Any?>,
    sqlTableName: String,
    hidden: Boolean,
    location: LookmlErrorCollector.FileAndLineNumber,
    label: LocalizableString?,
    extraProperties: Map<Any?, Any?>,
    upstreamErrors: LookmlErrorCollector.UpstreamLookmlErrors?,
    strict: Boolean,
    tags: List<Any?>?
) : LookmlView(
    name = declaredName,
    fieldMap = fieldsByName.entries.associate { (k, v) -> k as String to v as LookmlField },
    sqlTableName = sqlTableName,
    isDerivedTable = viewThatIsBase.isDerivedTable,
    fileAndLineNum = location,
    declaredLabel = label,
    definitionErrors = upstreamErrors ?: viewThatIsBase.definitionErrors,
) {

    // Names the source view, which may differ from declaredName.
    override val basedOnViewName: String = viewThatIsBase.name
}
