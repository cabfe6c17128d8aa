/*
 * Adapts a LookML information schema into a Calcite schema tree whose tables carry only row types
 * built from column metadata. Each known schema becomes a sub-schema whose tables are built lazily
 * and then reused. Unknown sub-schema names fall back to a sibling information schema found by
 * project name. The top-level table map is the default schema's tables. Tables unwrap to the data
 * source or the dialect.
 */
package com.valdavio.algebra

import com.valdavio.common.LazyMap
import com.valdavio.dialects.HTDialect
import com.valdavio.lookml_common.LookmlObjectTypes
import java.sql.JDBCType
import java.util.Locale
import javax.sql.DataSource
import org.apache.calcite.rel.type.RelDataType
import org.apache.calcite.rel.type.RelDataTypeFactory
import org.apache.calcite.schema.Schema
import org.apache.calcite.schema.Table
import org.apache.calcite.schema.impl.AbstractSchema
import org.apache.calcite.schema.impl.AbstractTable
import org.apache.calcite.sql.SqlDialect
import org.apache.calcite.sql.type.SqlTypeName

class InformatationSchemaToLookMLSchemaAdapter(
    private val informationSchema: LookmlObjectTypes.InformationSchema,
    private val htDialect: HTDialect,
    override val dataSource: DataSource? = null,
) : LookmlSchema() {

    override val defaultSchemaName: String? = informationSchema.defaultSchemaName
    override val dialect = Dialects.htToCalcite(htDialect)

    /**
     * Built eagerly and keyed by schema name, but each schema's tables are only built on first
     * access.
     */
    private val schemaMapInternal: Map<String, Schema> = informationSchema.schemas.map { schema ->
        schema.name to schemaToMemoizingTableMapSchema(schema)
    }.toMap()

    override fun getSubSchemaMap(): LazyMap<String, Schema?> {
        // Unknown names are resolved as "project.schema" through a sibling information schema.
        return LazyMap(schemaMapInternal) { mapKey ->
            val projectName = mapKey.split(".").first()
            val otherIS = informationSchema.fetchSiblingSchema(projectName)
            if (otherIS == null) {
                null
            } else {
                object : AbstractSchema() {
                    override fun getSubSchemaMap(): Map<String, Schema?> {
                        // Sibling schemas are keyed by their last dot segment, so "proj.sales" is
                        // keyed as "sales".
                        val lazySchemaProvider = otherIS.schemas.map { it.name.split(".").last() to it }.toMap()
                        return LazyMap<String, Schema?> { mapKey ->
                            lazySchemaProvider[mapKey]?.let { schemaToMemoizingTableMapSchema(it) }
                        }
                    }
                }
            }
        }
    }

    override fun getTableMap(): Map<String, Table> {
        // When defaultSchemaName is null or names no schema, the lookup yields null and no tables
        // are exposed.
        return when (val default = schemaMapInternal[defaultSchemaName]) {
            is MemoizingTableMapSchema -> default.tableMapInternal
            else -> emptyMap()
        }
    }

    private fun informationSchemaTableToAbstractTable(
        table: LookmlObjectTypes.InformationSchemaTable
    ): AbstractTable {
        return object : AbstractTable() {

            override fun getRowType(typeFactory: RelDataTypeFactory): RelDataType {

                val typeBuilder = typeFactory.builder()
                table.columns.forEach { col ->
                    val jdbcTypeName = col.dataType.uppercase(Locale.getDefault())
                    // valueOf throws for names that aren't JDBCType constants; for example
                    // "varchar" becomes VARCHAR, whose vendor number 12 maps to
                    // SqlTypeName.VARCHAR.
                    val databaseTypeName = try {
                        JDBCType.valueOf(jdbcTypeName).vendorTypeNumber
                    } catch (e: IllegalArgumentException) {
                        null
                    }

                    val columnType = if (databaseTypeName != null) {
                        SqlTypeName.getNameForJdbcType(databaseTypeName)
                    } else {
                        // Fallback for non-JDBC names; Looker field types not listed here leave
                        // the column type null.
                        when (htDialect.databaseColumnTypeToLookerFieldType(col.dataType)) {
                            "number" -> SqlTypeName.DECIMAL
                            "string" -> SqlTypeName.VARCHAR
                            "date" -> SqlTypeName.DATE
                            "time" -> SqlTypeName.TIMESTAMP
                            "yesno" -> SqlTypeName.BOOLEAN
                            else -> null
                        }
                    }
                    // The nested check happens only for resolved types, so a nested column with an
                    // unresolved type becomes an unknown type instead of throwing.
                    if (columnType != null) {
                        if (col.nested) {
                            throw NestedTypesUnsupported()
                        } else {
                            typeBuilder.add(col.name, columnType)
                        }
                    } else {
                        typeBuilder.add(col.name, typeFactory.createUnknownType())
                    }
                    // Marks the field just added, since nullable applies to the builder's last
                    // field.
                    if (col.nullable) {
                        typeBuilder.nullable(true)
                    }
                }
                return typeBuilder.build()
            }

            override fun <C : Any?> unwrap(aClass: Class<C>): C? {
                // A null dataSource never matches, so the dialect check runs next.
                return if (aClass.isInstance(dataSource)) {
                    aClass.cast(dataSource)
                } else if (aClass.isInstance(dialect)) {
                    aClass.cast(dialect)
                } else {
                    super.unwrap(aClass)
                }
            }
        }
    }

    private fun schemaToMemoizingTableMapSchema(schema: LookmlObjectTypes.InformationSchemaSchema): Schema {
        return object : MemoizingTableMapSchema() {
            /**
             * Lazy, so the table objects are created once on first access and then reused.
             */
            override val tableMapInternal: Map<String, AbstractTable> by lazy {
                schema.tables.map { it.name to informationSchemaTableToAbstractTable(it) }.toMap()
            }

            override fun getTableMap(): Map<String, Table> {
                // Returns a copy, so callers can't change the memoized map.
                return tableMapInternal.toMap()
            }
        }
    }

    /**
     * Exposes the memoized map so the adapter's getTableMap can read the default schema's tables
     * directly.
     */
    protected abstract class MemoizingTableMapSchema : AbstractSchema() {
        abstract val tableMapInternal: Map<String, Table>
    }
}
