/*
 * Returns the result of CustomMetadataQuery() on every get call as metadata query.
 */
package com.valdavio.algebra

import java.util.function.Supplier

import org.apache.calcite.rel.metadata.RelMetadataQuery

internal object OurMetadataQuerySupplier : Supplier<RelMetadataQuery> {
  override fun get(): RelMetadataQuery {
    return CustomMetadataQuery()
  }
}
