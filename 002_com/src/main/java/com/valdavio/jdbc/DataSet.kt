/*
 * Maps each well-known data set to a fixed ConnectionSpec for an HSQLDB database read from
 * classpath resources, with no extra driver properties.
 */
package com.valdavio.jdbc

import com.google.common.collect.ImmutableMap

/** Describes well-known JDBC data sets.  */
enum class DataSet {
    FOODMART, SCOTT;

    fun spec(): ConnectionSpec {
        return when (this) {
            FOODMART -> foodmartSpec
            SCOTT -> scottSpec
        }
    }

    /**
     * These are per-constant properties, so each enum constant builds both specs when it is
     * initialized.
     */
    private val foodmartSpec:ConnectionSpec = ConnectionSpec(
            "jdbc:hsqldb:res:foodmart",
            "org.hsqldb.jdbc.JDBCDriver",
            "FOODMART",
            "FOODMART",
            null,
            "foodmart",
            ImmutableMap.of(),
    )
    private val scottSpec:ConnectionSpec = ConnectionSpec(
            "jdbc:hsqldb:res:scott",
            "org.hsqldb.jdbc.JDBCDriver",
            "SCOTT",
            "TIGER",
            null,
            null,
            ImmutableMap.of(),
    )


}
