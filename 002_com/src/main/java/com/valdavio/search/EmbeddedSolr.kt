/*
 * Hands out one embedded Solr client per (working directory, core name) pair, loading the
 * container on first use and caching the client for later calls.
 */
package com.valdavio.search

import java.nio.file.Paths
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer
import org.apache.solr.core.CoreContainer

object EmbeddedSolr {

    // Map of (solr service directory, core name) -> client, to allow for multiple cores in one hosting environment
    private val embedded_solr_map = HashMap<Pair<String, String>, EmbeddedSolrServer>()

    @JvmStatic fun get_client(pathForWorkingDirectory: String, coreName: String): EmbeddedSolrServer {
        // Provisioning runs on every call, cached or not, outside the lock, and its returned path
        // rather than the argument forms the cache key.
        val path = SolrDirectoryProvisioner.createOrUpdateSolrWorkingDirectory(pathForWorkingDirectory)
        val coreMapKey = Pair(path, coreName)
        synchronized(this)
        {
            return if (embedded_solr_map.containsKey(coreMapKey))
            {
                embedded_solr_map[coreMapKey]!!
            }
            else
            {
                // Each new key gets its own CoreContainer, so cores "a" and "b" on one path load
                // two containers.
                val container = CoreContainer.createAndLoad(Paths.get(path))
                val embeddedSolrClient = EmbeddedSolrServer(container, coreName)
                embedded_solr_map[coreMapKey] = embeddedSolrClient
                embeddedSolrClient
            }
        }
    }
}
