/*
 * Checks that Discovery reads endpoint URLs from an EnvironmentInterface and falls back to
 * per-type defaults. It also checks that RedissonClientPool caches one client per Redis URI,
 * rejects malformed URIs and reports servers it cannot reach. The pool test needs a Redis server
 * on the local default port.
 */
package com.valdavio.services

import com.valdavio.configuration.interfaces.EnvironmentInterface
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DiscoveryTest {
    @Test
    fun `endpoints come from the environment, else from their defaults`() {
        // A stub environment that answers only one key; every other lookup returns null.
        val env = object : EnvironmentInterface {
            override fun internalGet(key: String) = mapOf("looker_redis_cache_discovery" to "redis://cache:6380")[key]
        }
        assertEquals("redis://cache:6380", Discovery(env).discoverWithDefault(DiscoveryType.RedisShelfCache))
        // discover returns null when the value is unset, while discoverWithDefault substitutes the
        // built-in default.
        assertNull(discovery.discover(DiscoveryType.SolrServiceNoSsl))
        assertEquals("http://localhost:8983/solr", discovery.discoverWithDefault(DiscoveryType.SolrServiceNoSsl))
        assertEquals("tcp://localhost:61616", discovery.discoverWithDefault(DiscoveryType.MaestroActiveMq))
    }

    @Test
    fun `pool gives one working client per redis URI and refuses others`() {
        val client = RedissonClientPool.getClient("redis://127.0.0.1:6379")
        // The same URI returns the same client instance.
        assertSame(client, RedissonClientPool.getClient("redis://127.0.0.1:6379"))
        client.getBucket<String>("discovery-test").set("ok")
        assertEquals("ok", client.getBucket<String>("discovery-test").getAndDelete())
        // A missing port, the wrong scheme and text that is not a URI are all refused with
        // InvalidRedisURLException.
        for (uri in listOf("redis://127.0.0.1", "http://127.0.0.1:6379", "not a uri")) {
            assertThrows<InvalidRedisURLException> { RedissonClientPool.getClient(uri) }
        }
        // Port 1 is well formed but has nothing listening, so the failure surfaces as
        // RedisConnectionFailed.
        assertThrows<RedisConnectionFailed> { RedissonClientPool.getClient("redis://127.0.0.1:1") }
    }
}
