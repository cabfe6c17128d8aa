/*
 * Declares extra query settings: sorts, string-keyed filters, a forced-total flag, aggregates and
 * an optional timezone.
 */
package com.valdavio.aragonite.interfaces

interface AddedParams {
  val sorts: List<String>
  val filters: Map<String, String>
  val forcedTotal: Boolean
  val contingentDistinctAggregates: Collection<String>
  val timezone: String?
}
