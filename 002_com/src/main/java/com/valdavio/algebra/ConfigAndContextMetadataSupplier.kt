/*
 * Returns the result of CustomMetadataQuery() on every get call, serving Calcite metadata lookups.
 */
package com.valdavio.algebra

import java.util.function.Supplier

import org.apache.calcite.rel.metadata.RelMetadataQuery

internal object ConfigAndContextMetadataSupplier : Supplier<RelMetadataQuery> {
  override fun get(): RelMetadataQuery {
    return CustomMetadataQuery()
  }
}
