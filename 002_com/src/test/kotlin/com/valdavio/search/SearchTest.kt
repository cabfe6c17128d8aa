/*
 * Runs Search against an embedded Solr core in a temporary directory and an in-VM message broker,
 * indexing IndexableContent and querying it with type and access filters. One Search instance is
 * shared by all tests (PER_CLASS), so documents indexed by one test stay visible to later ones
 * until dropIndex. Tests call commit after indexing and before querying.
 */
package com.valdavio.search

import java.nio.file.Files
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SearchTest {
    /**
     * The core is named content and lives in a fresh temporary directory.
     */
    private val solr = EmbeddedSolr.get_client(Files.createTempDirectory("search").toString(), "content")
    /**
     * Search is enabled, with external Solr and A/B testing off and one thread each for
     * subscribing to and handling content updates.
     */
    private val config = com.valdavio.configuration.contracts.Search(
        enabled = true, abTestEnabled = false, abTestresultComparison = false, externalSOLREnabled = false,
        externalSOLRBasicAuth = "", contentUpdateTopic = "content.updates",
        contentUpdateSubscriberThreadPoolSize = 1, contentUpdateHandlerThreadPoolSize = 1
    )
    private val search = Search(solr, "vm://search?broker.persistent=false&broker.useJmx=false", config)

    @AfterAll
    fun close() {
        // Search is shut down before the Solr client it uses is closed.
        search.shutdown()
        solr.close()
    }

    /**
     * Every item is open to group 4 and to the listed users, with a view count of 10 unless given.
     */
    private fun content(uniqueId: String, title: String, type: String, users: List<Long>, viewCount: Long = 10) =
        IndexableContent(
            contentId = uniqueId, title = title, description = "", viewCount = viewCount, type = type,
            uniqueId = uniqueId, userAccessIds = users, groupAccessIds = listOf(4L), folderId = 1, preferredViewer = "",
            soft_deleted = "false", ownerId = "1", boardIds = listOf(), isPersonal = false, folderName = "f",
            model = "m", indexedAt = null
        )

    /**
     * Queries with the given type filters, the user and no groups, and returns the set of unique
     * IDs, ignoring rank.
     */
    private fun ids(query: String, userId: Int, vararg types: TypeFilter) =
        search.query(query, arrayOf(*types), userId, listOf()).results.map { it.uniqueId }.toSet()

    @Test
    fun `index, fuzzy query with type and access filters, delete`() {
        assertTrue(search.alive())
        search.index(content("look:1", "Quarterly revenue", "look", listOf(5)))
        search.index(content("dashboard:2", "Revenue by region", "dashboard", listOf(5)))
        search.index(content("dashboard:3", "Revenue forecast", "dashboard", listOf(6)))
        search.index(content("lookml_dashboard:4", "Revenue overview", "lookml_dashboard", listOf()))
        assertEquals(SearchResponse.Status.SUCCESS, search.commit().status)

        // "revenew" is two edits from "revenue"; user 5 does not see dashboard:3.
        assertEquals(setOf("look:1", "dashboard:2", "lookml_dashboard:4"), ids("revenew", 5))
        assertEquals(setOf("dashboard:2"), ids("revenew", 5, TypeFilter.DASHBOARD))
        // User 6 sees dashboard:3 and the lookml dashboard, whose user list is empty, but not the
        // items listed for user 5.
        assertEquals(setOf("dashboard:3", "lookml_dashboard:4"), ids("revenue", 6))
        // start 1 with limit 1 asks for the second hit alone.
        val page = search.query("revenue", userId = 5, groupIds = listOf(), start = 1, limit = 1)
        assertEquals(1, page.results.size)

        search.deleteContent("look:1")
        search.commit()
        assertEquals(setOf("dashboard:2", "lookml_dashboard:4"), ids("revenue", 5))

        // After dropIndex, the query that found two items finds none.
        assertEquals(SearchResponse.Status.SUCCESS, search.dropIndex().status)
        assertEquals(setOf<String>(), ids("revenue", 5))
    }

    @Test
    fun `content no one has viewed ranks by its text, and extra spaces in a query match nothing more`() {
        search.index(content("look:7", "Pipeline health", "look", listOf(5), viewCount = 0))
        search.index(content("look:8", "Health of the sales pipeline, with the quarterly pipeline plan", "look", listOf(5), viewCount = 1))
        search.index(content("look:10", "Report 2", "look", listOf(5)))
        search.commit()
        // The query has leading and doubled spaces. Only the two pipeline items match; look:7,
        // with no views, must rank ahead of look:8.
        assertEquals(listOf("look:7", "look:8"), search.query(" pipeline  health", userId = 5, groupIds = listOf()).results.map { it.uniqueId })
    }

    @Test
    fun `published content is indexed by the listener`() {
        // publishContent sends the item through the broker, and a listener indexes it later. So
        // the loop commits and queries up to 50 times, 100 ms apart.
        search.publishContent(content("look:9", "Churn cohort", "look", listOf(5)))
        var found = setOf<String>()
        for (i in 1..50) {
            search.commit()
            found = ids("churn", 5)
            if (found.isNotEmpty()) break
            Thread.sleep(100)
        }
        assertEquals(setOf("look:9"), found)
    }
}
