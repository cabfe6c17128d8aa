/*
 * Exercises SolrApi against a one-node MiniSolrCloudCluster that uses the bundled stereo config,
 * fed with rows from a local PostgreSQL table through JdbcDataProvider. The order is: create the
 * collection, wait until it is active, alias it, index from the queries, then ask for prefix
 * suggestions. A running PostgreSQL server is required.
 */
package com.valdavio.stereo

import com.valdavio.stereo.solr.SolrApi
import java.nio.file.Files
import java.nio.file.Paths
import java.sql.DriverManager
import org.apache.solr.cloud.MiniSolrCloudCluster
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SolrApiTest {
    /**
     * The config comes from the test classpath; the !! fails at construction if that resource is
     * absent.
     */
    private val cluster = MiniSolrCloudCluster.Builder(1, Files.createTempDirectory("stereo"))
        .addConfig("_default", Paths.get(SolrApi::class.java.getResource("/solr/stereo/conf")!!.toURI()))
        .build()
    private val connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "")

    @AfterAll
    fun close() {
        connection.close()
        cluster.shutdown()
    }

    @Test
    fun `values from a PostgreSQL table are suggested by prefix, weighted by count`() {
        connection.createStatement().use {
            it.execute("DROP TABLE IF EXISTS stereo_orders")
            it.execute("CREATE TABLE stereo_orders (city text, state text)")
            // Resulting counts: city Boston 3, Bolton 1, Austin 1; state MA 3, TX 1. The row with
            // a NULL state still counts toward Boston.
            it.execute("INSERT INTO stereo_orders VALUES ('Bolton','MA'), ('Boston','MA'), ('Boston','MA'), ('Boston',NULL), ('Austin','TX')")
        }
        val api = SolrApi(cluster.solrClient)
        api.createCollection("stereo_orders_1", 1, 1)
        // The collection must be active before it is aliased and indexed.
        cluster.waitForActiveCollection("stereo_orders_1", 1, 1)
        // Indexing and suggestions both go through the alias, not the numbered collection.
        api.setCollectionAlias("stereo_orders_1", "stereo_orders")
        assertTrue(api.hasAlias("stereo_orders"))

        val provider = JdbcDataProvider(
            listOf(JdbcDataProvider.QueryFn { "SELECT city, state FROM stereo_orders" },
                JdbcDataProvider.QueryFn { "SELECT nope FROM stereo_orders" }),
            connection, 100, 1000
        )
        val metrics = api.indexData("stereo_orders", provider, 3)
        assertEquals(1, metrics.indexConstructionWarnings.size)

        val cities = api.suggest(SuggestionQuery("bo", "city", 5), "stereo_orders")
        // Prefix "bo" matches Boston and Bolton, ordered by weight descending, where weight is the
        // number of rows holding that value.
        assertEquals(listOf("Boston" to 3L, "Bolton" to 1L), cities.map { it.columnValue to it.weight })
        // A null column searches every column; "ma" matches only a state value.
        assertEquals("state", api.suggest(SuggestionQuery("ma", null, 5), "stereo_orders").single().columnName)
        // The JSON lists columnName, columnValue and weight, in that order.
        assertTrue(SuggestionQueryResult(cities).toJson().startsWith("""[{"columnName":"city","columnValue":"Boston","weight":3}"""))
    }
}
