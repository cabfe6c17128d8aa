/*
 * Declares an explore within a model: its name, dev-mode flag, source location and definition
 * errors, on top of ExploreProperties. Callers check access for the whole explore or for one field
 * against a user attribute map, look fields up, and turn query params into a PreparedQuery.
 */
package com.valdavio.aragonite.interfaces

import com.valdavio.lookml_common.LookmlObjectTypes

interface Explore : ExploreProperties {
  val model: Model
  val name: String
  val devMode: Boolean
  val exploreFileAndLineNumber: LookmlErrorCollector.FileAndLineNumber
  val exploreDefErrors: LookmlErrorCollector.UpstreamLookmlErrors

  fun validate(internalParams: QueryInternalParameters): LookmlErrorCollector.UpstreamLookmlErrors

  data class AccessFilter(
    val field: String?,
    val userAttributeName: String?,
    val fileAndLineNumber: LookmlErrorCollector.FileAndLineNumber
  )

  fun fieldIsAccessible(
    fieldName: String, userAttributeMap: Map<String, QueryInternalParameters.UserAttributeInfo>
  ): Boolean

  fun isAccessible(userAttributeMap: Map<String, QueryInternalParameters.UserAttributeInfo>): Boolean

  /**
   * Returns a nullable FieldFromView, unlike lookupField, whose result is non-null; allowExcluded
   * defaults to false in both.
   */
  fun getField(
    fieldName: String, allowExcluded: Boolean = false
  ): FieldFromView?

  fun allFields(showExcluded: Boolean = false): Collection<FieldFromView>

  /**
   * informationSchema and pivoter default to null, so callers may omit them.
   */
  fun prepareQuery(
    params: QueryParams,
    internalParams: QueryInternalParameters,
    lexpHandler: LexpHandler,
    informationSchema: LookmlObjectTypes.InformationSchema? = null,
    pivoter: Pivoter? = null
  ): PreparedQuery

  fun lookupField(fieldName: String, allowExcluded: Boolean = false): FieldFromView
}
