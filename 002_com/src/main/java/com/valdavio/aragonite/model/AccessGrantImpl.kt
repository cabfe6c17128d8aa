/*
 * Models an access grant as one user attribute plus a list of permitted values. isAccessAllowed
 * decides whether a given user's attribute value is among those values. validate checks the
 * attribute's definition in the internal parameters and reports any problem to the error
 * collector.
 */
package com.valdavio.aragonite.model

import com.valdavio.aragonite.interfaces.AccessGrant
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.QueryInternalParameters

open class AccessGrantImpl(
    override val name: String,
    override val userAttributeName: String,
    override val allowedValues: List<String>,
    private val fileAndLineNumber: LookmlErrorCollector.FileAndLineNumber
) : AccessGrant {
    /**
     * A set copy gives fast membership checks, and duplicate allowed values collapse into one
     * entry.
     */
    private val allowedValuesSet = allowedValues.toSet()

    override fun isAccessAllowed(userAttributeMap: Map<String, QueryInternalParameters.UserAttributeInfo>): Boolean {
        // A user without the attribute is denied, and so is a user with any unlisted value; with
        // allowed values ["a","b"], a value of "c" returns false.
        userAttributeMap[userAttributeName]?.let {
            return allowedValuesSet.contains(it.value)
        }
        return false
    }

    override fun validate(
        errorCollector: LookmlErrorCollector,
        internalParameters: QueryInternalParameters
    ) {
        val userAttribute = internalParameters.userAttributeMap[userAttributeName]
        // The checks run in order and report at most one issue: an unknown attribute first, else a
        // hidden one, else a user-editable one.
        if (userAttribute == null) {
            errorCollector.addIssueFromTemplate(
                LookmlErrorTemplate.UNKNOWN_USER_ATTRIBUTE_FOR_ACCESS_GRANT,
                fileAndLineNumber,
                listOf(userAttributeName, name)
            )
        } else if (userAttribute.valueIsHidden) {
            errorCollector.addIssueFromTemplate(
                LookmlErrorTemplate.CANNOT_USE_HIDDEN_ATTR_FOR_ACCESS_GRANT,
                fileAndLineNumber,
                listOf(userAttributeName, name)
            )
        } else if (userAttribute.userEditable) {
            errorCollector.addIssueFromTemplate(
                LookmlErrorTemplate.CANNOT_USE_EDITABLE_ATTR_FOR_ACCESS_GRANT,
                fileAndLineNumber,
                listOf(userAttributeName, name)
            )
        }
    }
}
