/*
 * Checks that ConfigurationFactory.create builds a service configuration by layering bundled
 * resources, environment variables and an external YAML file. It also checks how
 * ServiceConfiguration, Instance and Cache read YAML into typed objects. The environment and
 * system properties come from small objects backed by maps, so the test controls every source
 * without touching the real process environment or properties.
 */
package com.valdavio.configuration

import com.valdavio.configuration.contracts.Cache
import com.valdavio.configuration.contracts.Instance
import com.valdavio.configuration.contracts.LookerEnvironment
import com.valdavio.configuration.contracts.ServiceConfiguration
import com.valdavio.configuration.contracts.ServiceRole
import com.valdavio.configuration.interfaces.EnvironmentInterface
import com.valdavio.configuration.interfaces.SystemPropertyProviderInterface
import java.io.File
import java.io.StringReader
import org.apache.commons.configuration2.YAMLConfiguration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class ConfigurationFactoryTest {

    @Test
    fun `looker role from the resources, overridden by an env var and by the external file`(@TempDir dir: File) {
        // The external file must name every section it can override; only cluster.hostname is set.
        val sections = listOf("instance", "telemetry", "cache", "worker_service", "integration_proxy",
            "testing", "experimental", "staging", "encryption", "ssh_tunnel", "ssl", "activemq",
            "database", "maestro", "web_server", "embedded", "drivers", "query_manager", "cdn",
            "search", "external", "csp", "scheduler", "worker", "system_activity", "rendering")
        // The external file lives in JUnit's temporary directory, which is removed after the test.
        val external = File(dir, "looker.yml")
        // Each section is written as an empty map ("name: {}"), so only cluster.hostname is set by
        // the file.
        external.writeText(sections.joinToString("") { "$it: {}\n" } + "cluster:\n  hostname: node-1\n")
        // This variable must raise webServer.applicationThreadsMax to 40, while the minimum keeps
        // its resource value.
        val env = mapOf("application_server_max_threads" to "40")
        // This property tells the factory where to find the external file.
        val props = mapOf("looker.configuration.file" to external.path)

        val config = ConfigurationFactory.create(
            options = emptyMap(),
            envVars = object : EnvironmentInterface {
                // Returns null for any key not in the map, as an unset variable would.
                override fun internalGet(key: String) = env[key]
            },
            systemPropertyProvider = object : SystemPropertyProviderInterface {
                override fun getProperty(key: String) = props[key]
            }
        )

        // Role, environment, port 9999 and the thread minimum of 4 come from the resources,
        // because the file leaves those sections empty. The hostname comes from the file. A
        // scheduler section is present while queryManager is absent.
        assertEquals(ServiceRole.LOOKER, config.serviceCommon.serviceRole)
        assertEquals(LookerEnvironment.TEST, config.serviceCommon.environment)
        assertEquals(9999, config.webServer.applicationPort)
        assertEquals(4, config.webServer.applicationThreadsMin)
        assertEquals(40, config.webServer.applicationThreadsMax)
        assertEquals("node-1", config.cluster.hostname)
        assertEquals(0, config.scheduler!!.dispatcherStartDelay)
        assertNull(config.queryManager)
    }

    @Test
    fun `a missing required key is reported`() {
        // The common layer alone: the infra sections are missing.
        val yaml = javaClass.getResource("/configuration/common.yaml")!!.readText()
        // The role and environment lines are placed ahead of the common layer's text, so only the
        // infra sections are missing.
        val configuration = YAMLConfiguration().apply { read(StringReader("role: looker\nenvironment: test\n$yaml")) }

        // Creation must fail, and the message must name the missing web_server key.
        val e = assertThrows<Exception> { ServiceConfiguration.create(configuration) }
        assertTrue(e.message!!.contains("missing non-optional 'web_server' key"), e.message)
    }

    @Test
    fun `an empty marketplace and a cache without a redis file are read as absent`() {
        val configuration = YAMLConfiguration().apply {
            // marketplace is an empty string, and the cache section has no redis file key at all.
            read(StringReader("instance: {root: false, daemonize: false, self_signup: false, is_rake: false, marketplace: '', dependency_jar_dir: lib}\n" +
                "cache: {legacy: {disk: {size: 1}, memory: {size: 2}}}\n"))
        }
        // An empty marketplace string is read as null rather than kept as "".
        assertNull(Instance.create(configuration).marketplace)
        assertNull(Cache.create(configuration).redisConfigFile)
    }
}
