/*
 * Declares a named grant pairing one user attribute name with a collection of allowed values, plus
 * an access check and validation.
 */
package com.valdavio.aragonite.interfaces

interface AccessGrant {
  val name: String
  val userAttributeName: String
  val allowedValues: Collection<String>

  fun isAccessAllowed(
    userAttributeMap: Map<String, QueryInternalParameters.UserAttributeInfo>
  ): Boolean

  fun validate(errorCollector: LookmlErrorCollector, internalParameters: QueryInternalParameters)
}
