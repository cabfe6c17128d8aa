/*
 * Exposes an on flag and the field names involved in a join.
 */
package com.valdavio.aragonite.interfaces

interface JoinIsActive {
  val on: Boolean

  val fieldNamesInJoin: List<String>

}
