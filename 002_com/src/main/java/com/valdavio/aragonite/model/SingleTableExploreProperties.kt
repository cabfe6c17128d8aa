/*
 * Supplies hidden explore properties for a single view, optionally reached through a join, inside
 * a containing explore. It carries no filters, access filters, tags, description or group label.
 * Persistence, access grants, case sensitivity and SQL preamble come from the containing explore.
 * For label and table name, the join's values take precedence over the view's.
 */
package com.valdavio.aragonite.model

import com.valdavio.aragonite.interfaces.Explore
import com.valdavio.aragonite.interfaces.ExploreProperties
import com.valdavio.aragonite.interfaces.LocalizableString
import com.valdavio.lookml_common.LookmlUtils

class SingleTableExploreProperties(
    private val join: LookmlJoin?,
    private val view: LookmlView,
    private val containingExplore: LookmlExplore
) : ExploreProperties {

    override val groupLabel: LocalizableString?
        get() = null
    override val hidden: Boolean
        get() = true
    /**
     * The label falls back from the join's viewLabel to the view's declared label, then to the
     * view name passed through LookmlUtils.lookerTitleize and wrapped as a non-strict unlocalized
     * string.
     */
    override val label: LocalizableString
        get() = join?.viewLabel ?: view.declaredLabel ?: UnLocalizedString(LookmlUtils.lookerTitleize(view.name), false)
    override val description: LocalizableString?
        get() = null
    override val tags: List<String>
        get() = emptyList()
    override val viewLabel: LocalizableString?
        get() = null
    override val sqlAlwaysWhere: String?
        get() = null
    override val sqlAlwaysHaving: String?
        get() = null
    override val sqlPreamble: String?
        get() = containingExplore.sqlPreamble

    override val accessFilters: List<Explore.AccessFilter>
        get() = emptyList()
    override val requiredAccessGrants: List<String>?
        get() = containingExplore.requiredAccessGrants
    override val caseSensitive: Boolean?
        get() = containingExplore.caseSensitive
    override val alwaysJoin: List<String> = emptyList()
    /**
     * A non-null sqlTableName on the join wins; with no join, or a null value on it, the view's
     * table name is used.
     */
    override val sqlTableName: String?
        get() = join?.sqlTableName ?: view.sqlTableName
    override val alwaysFilter: Map<String, String>?
        get() = null
    override val conditionallyFilter: ExploreProperties.ConditionallyFilter?
        get() = null
    override val persistWith: String?
        get() = containingExplore.persistWith
    override val persistFor: Int?
        get() = containingExplore.persistFor
    override val viewName: String
        get() = view.name

    override val cancelGroupingFields: Set<String>
        get() = emptySet()
}
