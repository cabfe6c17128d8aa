/*
 * Base for Calcite schemas built from LookML data, exposing default schema name, dialect and
 * optional data source.
 */
package com.valdavio.algebra

import javax.sql.DataSource
import org.apache.calcite.schema.impl.AbstractSchema
import org.apache.calcite.sql.SqlDialect

abstract class LookmlSchema : AbstractSchema() {
    abstract val defaultSchemaName: String?
    abstract val dialect: SqlDialect
    abstract val dataSource: DataSource?
}
