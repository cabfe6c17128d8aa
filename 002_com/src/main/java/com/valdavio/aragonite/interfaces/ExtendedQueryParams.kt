/*
 * Extends QueryParams with derived query state: visibility and selection checks, group, aggregate
 * and pivot field lists, optional subtotal sets, sort lists, the AddedParams, table-calc
 * definitions and a String-keyed map of dynamic Fields.
 */
package com.valdavio.aragonite.interfaces

interface ExtendedQueryParams : QueryParams {

  fun fieldIsVisible(fieldName: String): Boolean
  fun fieldIsSelected(fieldName: String): Boolean

  val totalQueryRequired: Boolean
  val requiresTotalPrefetchForColumns: Boolean

  val groupVisibleFields: List<String>
  val aggregateVisibleFields: List<String>
  val pivotVisibleFields: List<String>

  val groupFields: List<String>
  val aggregateFields: List<String>
  val subtotalFieldSets: List<List<String>>?

  val tableCalcSorts: List<QueryParams.Sort>
  val resultSorts: List<QueryParams.Sort>

  val addedParams: AddedParams
  val tableCalcDefinitions: List<Map<String, Any>>

  val dynamicFieldMap: Map<String, Field>

  fun resolveSortField(fieldName: String): String?
}
