/*
 * Prepare action that ignores the cluster, root schema and statement, and hands back the
 * RelOptSchema passed in, so the caller can obtain it.
 */
package com.valdavio.algebra

import org.apache.calcite.plan.RelOptCluster
import org.apache.calcite.plan.RelOptSchema
import org.apache.calcite.schema.SchemaPlus
import org.apache.calcite.server.CalciteServerStatement
import org.apache.calcite.tools.Frameworks

internal object RelOptSchemaAction: Frameworks.BasePrepareAction<RelOptSchema> {
  override fun apply(
    cluster: RelOptCluster,
    relOptSchema: RelOptSchema,
    rootSchema: SchemaPlus,
    statement: CalciteServerStatement
  ): RelOptSchema = relOptSchema
}
