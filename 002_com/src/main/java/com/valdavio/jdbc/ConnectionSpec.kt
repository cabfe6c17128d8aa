/*
 * Holds JDBC connection settings and, on first access to dataSource, builds a DBCP2
 * BasicDataSource pool from them. The companion copies a LookmlObjectTypes.DataSource field by
 * field into a spec. As a data class, equality and copy cover the constructor settings only; the
 * lazily built pool is not one of them.
 */
package com.valdavio.jdbc

import com.google.common.collect.ImmutableMap
import com.valdavio.lookml_common.LookmlObjectTypes
import org.apache.commons.dbcp2.BasicDataSource
import javax.sql.DataSource

data class ConnectionSpec(
    val url: String,
    val driverClassName: String?,
    val username: String,
    val password: String,
    val catalog: String?,
    val schema: String?,
    val properties: ImmutableMap<String, String>,
    val jdbcDriverClassLoaderClassName: String? = null,
) {
    /**
     * Built once per instance on first read; later reads return the same pool, so copies made with
     * copy() get their own pool.
     */
    val dataSource: DataSource by lazy {
        BasicDataSource().apply {
            url = this@ConnectionSpec.url
            username = this@ConnectionSpec.username
            password = this@ConnectionSpec.password
            driverClassName = this@ConnectionSpec.driverClassName
            defaultSchema = schema
            // Each entry becomes a driver connection property passed along when the pool opens
            // connections.
            properties.forEach{
                addConnectionProperty(it.key, it.value)
            }
            defaultCatalog = catalog

            // The named class must be a ClassLoader with a public no-argument constructor;
            // otherwise the reflective construction or the cast throws while the pool is being
            // built.
            if (jdbcDriverClassLoaderClassName != null) {
                val jdbcDriverClassLoaderClass = Class.forName(jdbcDriverClassLoaderClassName)
                driverClassLoader = jdbcDriverClassLoaderClass.getDeclaredConstructor().newInstance() as ClassLoader
            }
        }
    }

    companion object {
        fun fromDataSource(dataSource: LookmlObjectTypes.DataSource, jdbcDriverClassLoaderClassName: String? = null): ConnectionSpec = ConnectionSpec(
            url = dataSource.url,
            driverClassName = dataSource.driver,
            username = dataSource.username,
            password = dataSource.password,
            catalog  = dataSource.catalog,
            schema = dataSource.schema,
            properties = dataSource.properties,
            jdbcDriverClassLoaderClassName = jdbcDriverClassLoaderClassName,
        )
    }
}
