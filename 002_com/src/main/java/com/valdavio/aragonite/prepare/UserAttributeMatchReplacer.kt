/*
 * Resolves one regex match naming a user attribute into filter text: an attribute that exists, is
 * not hidden, is user-viewable and has a value becomes its escaped value for the field; otherwise
 * one error is recorded and the match text is kept.
 */
package com.valdavio.aragonite.prepare

import com.valdavio.aragonite.interfaces.Field
import com.valdavio.aragonite.model.LookmlErrorTemplate

internal class UserAttributeMatchReplacer(
    private val field: Field,
    private val params: SmartQueryParams,
    private val liquidRequiredFieldMap: Map<String, Set<String>>,
    private val requiresSubtotalForceSort: Boolean,
    private val invisibleRequiredFieldsBuilding: MutableMap<String, String>,
    private val fieldsRequiredByFilters: MutableList<String>,
    private val buildingFilters: MutableMap<String, String>
) : (MatchResult) -> CharSequence {
    override fun invoke(m: MatchResult): CharSequence {
        // Groups 1 and 2 are joined to form the lookup key, e.g. groups ab and cd give abcd.
        val name = m.groupValues[1] + m.groupValues[2]
        val ua = params.internalParams.userAttributeMap[name]
        // Checks run in order and stop at the first failure, so a hidden attribute that also has
        // no value reports only the hidden-value error.
        return when {
            ua == null -> {
                params.errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.UNKNOWN_USER_ATTRIBUTE, null, listOf(name)
                )
                // Returning m.value leaves the original matched text in place of a replacement.
                m.value
            }

            ua.valueIsHidden -> {
                params.errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.CANNOT_FILTER_BY_HIDDEN_VALUE_ATTRIBUTE,
                    null,
                    listOf(name)
                )
                m.value
            }

            !ua.userViewable -> {
                params.errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.CANNOT_FILTER_BY_NON_VIEWABLE_ATTRIBUTE,
                    null,
                    listOf(name)
                )
                m.value
            }

            ua.value == null -> {
                params.errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.NO_VALUE_FOR_FILTER_ATTRIBUTE,
                    null,
                    listOf(name)
                )
                m.value
            }

            else -> SmartQueryParams.escapeUserAttributeValueForFilter(
                ua.value,
                ua.type.isAdvanced,
                field
            )
        }
    }
}
