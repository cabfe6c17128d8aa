/*
 * Builds a SqlVisitor for a LookML explore, backed by a Calcite schema that comes either from a
 * supplied information schema or from a JDBC data source described in JSON. sqlForWriter then
 * turns a JSON request into the SQL text plus the materializations and views it used. Schemas
 * built from an information schema go into a single shared cache slot, keyed by the schema's
 * cacheKey and kept for one hour.
 */
package com.valdavio.algebra

import com.google.common.collect.ImmutableMap
import com.valdavio.dialects.HTDialect
import com.valdavio.lookml_common.LookmlObjectTypes
import java.sql.SQLException
import java.time.Clock
import java.time.Instant
import java.util.concurrent.atomic.AtomicReference
import org.apache.calcite.adapter.jdbc.JdbcSchema
import org.apache.calcite.schema.Schema
import org.apache.calcite.schema.SchemaPlus
import org.apache.calcite.tools.Frameworks

object HTToCalciteAdapter {

    /**
     * Holds only one entry: the time it was stored in epoch millis, its cache key and the built
     * schema. A different key replaces it.
     */
    private val lastUsedSchema: AtomicReference<Triple<Long, String, LookmlSchema?>> = AtomicReference(Triple(0L, "", null))
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, or one hour.
     */
    val memoizeForMillis: Int = 60 * 60 * 1000

    class InvalidSqlWriterRequest(message: String) : RuntimeException(message)

    fun createSqlWriterFromExplore(
        explore: LookmlObjectTypes.Explore,
        jsonDataSource: String?,
        htDialect: HTDialect,
        informationSchema: LookmlObjectTypes.InformationSchema?,
        classLoaderClass: Class<out ClassLoader>? = null,
    ): SqlVisitor = Thread.currentThread().let { thread ->
        val original = thread.contextClassLoader
        try {
            if (classLoaderClass != null) {
                // The class needs a constructor that takes a parent ClassLoader; the current
                // context loader is passed in as that parent.
                thread.contextClassLoader = classLoaderClass.getConstructor(ClassLoader::class.java).newInstance(original)
            }
            val rootSchema = Frameworks.createRootSchema(false)
            // informationSchema takes precedence over jsonDataSource. If both are null, the writer
            // is created with no schema.
            val jdbcSchema: Schema? = if (informationSchema != null) {
                translateLookerInfoSchemaToCalciteSchema(informationSchema, htDialect)
            } else {
                jsonDataSource?.let {
                    val dataSource = LookmlObjectTypes.DataSource.fromJson(it)
                    val operand = ImmutableMap.of<String, Any>(
                        "jdbcUrl",
                        dataSource.url,
                        "jdbcUser",
                        dataSource.username,
                        "jdbcPassword",
                        dataSource.password,
                        "jdbcDriver",
                        dataSource.driver,
                    )

                    try {
                        JdbcSchema.create(
                            rootSchema,
                            "looker",
                            operand,
                        )
                    } catch (e: Exception) {
                        // Most likely, the connection can't be established.
                        if (e.cause is SQLException || e.cause?.cause is SQLException) {
                            null
                        } else {
                            throw e
                        }
                    }
                }
            }

            val lookerSchema = jdbcSchema?.let {
                rootSchema.add("looker", it)
            }
            createSqlWriter(explore, lookerSchema, htDialect)
        } finally {
            // Runs even when building fails, so the thread never keeps the substituted loader.
            Thread.currentThread().contextClassLoader = original
        }
    }

    fun sqlForWriter(writer: SqlVisitor, jsonRequest: String): Map<String, Any> {
        val (sql, materializationsUsed, viewsUsed) = writer.sqlWithMaterializationsUsed(Request.fromJson(jsonRequest))
        return mapOf("sql" to sql, "materializationsUsed" to materializationsUsed, "viewsUsed" to viewsUsed)
    }

    fun createSqlWriter(
        explore: LookmlObjectTypes.Explore,
        schema: SchemaPlus?,
        dialect: HTDialect,
    ): SqlVisitor {
        return SqlVisitor(explore, schema, dialect)
    }

    fun translateLookerInfoSchemaToCalciteSchema(
        informationSchema: LookmlObjectTypes.InformationSchema,
        htDialect: HTDialect,
        overrideClock: Clock? = null,
    ): LookmlSchema? {
        val cacheKey = informationSchema.cacheKey
        // overrideClock lets callers fix the current time.
        val now = (if (overrideClock != null) Instant.now(overrideClock) else Instant.now()).toEpochMilli()

        if (cacheKey != null) {
            val (memoizedAt, lastCacheKey, lastInfoSchema) = lastUsedSchema.get()
            // if it's the same cache key and it's within the memoization window
            if (lastCacheKey == cacheKey && memoizedAt > (now - HTToCalciteAdapter.memoizeForMillis))
                return lastInfoSchema
        }

        // With a null cacheKey the schema is rebuilt on every call and never stored.
        val newSchema = InformatationSchemaToLookMLSchemaAdapter(informationSchema, htDialect);

        if (cacheKey != null) {
            lastUsedSchema.set(Triple(now, cacheKey, newSchema))
        }

        return newSchema;
    }
}
