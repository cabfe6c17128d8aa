/*
 * Extends Table with what a table built from a definition exposes: its WITH-clause SQL, the
 * derived tables it depends on, persistent, trigger and native flags, and its definition errors.
 */
package com.valdavio.aragonite.interfaces

import com.valdavio.algebra.Request

interface DerivedTable : Table {
  /** Informs this object that builds depends upon it. */
  fun markAsBuildDependency()

  fun shouldMarkChildrenAsBuildDependencies(): Boolean

  /**
   * Returns a list, possibly empty, of other derived tables this one depends on.
   */
  fun dependsOnDerivedTables(): List<DerivedTable>

  /** Calculate the sql for the table. */
  fun sqlForWithClause(): String?

  fun markRequired(): DerivedTable

  fun isPersistent(): Boolean
  fun isTrigger(): Boolean
  fun isNative(): Boolean

  fun declaredTimezone(): String?

  fun toWriterRequest(): Request?

  fun rawSql(): String

  fun usedUserAttributes(): List<String>

  fun definitionErrors(): LookmlErrorCollector.UpstreamLookmlErrors

  fun expectExistence(): Boolean

  fun boundFilters(): Collection<String>?

  fun usesDistinctPercentiles(): Boolean

  val originalObject: DerivedTable

  fun queryParams(): QueryParams?

  interface DerivedTableMaker {
    // The result is nullable, so callers must handle a raw definition that yields no table.
    fun makeDerivedTableFromRawDefinition(
      view: String,
      derivedTableRawDef: Map<String, Any>,
      explore: Explore,
      errorCollector: LookmlErrorCollector,
      liquidHandler: LiquidHandler,
      queryParams: QueryParams,
      internalParameters: QueryInternalParameters,
      alreadyMade: Map<String, DerivedTable>
    ): DerivedTable?
  }
}
