/*
 * Declares an explore's configured properties: localizable labels, optional SQL where, having and
 * preamble strings, access filters, join and filter settings, grants, tags, a hidden flag and
 * persistence options.
 */
package com.valdavio.aragonite.interfaces

interface ExploreProperties {
  val groupLabel: LocalizableString?
  val label: LocalizableString
  val description: LocalizableString?
  val viewLabel: LocalizableString?
  val sqlAlwaysWhere: String?
  val sqlAlwaysHaving: String?
  val sqlPreamble: String?
  val accessFilters: List<Explore.AccessFilter>

  val caseSensitive: Boolean?
  data class ConditionallyFilter(
    val filterMap: Map<String, String>, val unlessFields: List<String>
  )

  val alwaysJoin: List<String>
  val alwaysFilter: Map<String, String>?
  val conditionallyFilter: ConditionallyFilter?

  val requiredAccessGrants: List<String>?
  val sqlTableName: String?

  val viewName: String

  val tags: List<String>

  val hidden: Boolean
  val cancelGroupingFields: Set<String>

  val persistFor: Int?
  val persistWith: String?
}
