/*
 * Holds process-wide fixtures for the Maestro tests: a random master key and an EKEK minted from
 * it, kept in keyEnv under the names a process reads. The object's init also starts an in-JVM
 * broker, so the first touch of the object starts it. crypt builds a fresh CryptAPI over the
 * keystore on each call.
 */
package com.valdavio.maestro

import com.valdavio.configuration.interfaces.EnvironmentInterface
import com.valdavio.crypt.CryptAPI
import com.valdavio.keystore.KeyStoreConfiguration
import com.valdavio.keystore.KeyStoreFactory
import java.util.Base64
import kotlin.random.Random
import org.apache.activemq.broker.BrokerService

/**
 * What MaestroFactory.create finds by default on this machine: Redis on localhost:6379 (started
 * by .ci/run) and an ActiveMQ broker on localhost:61616, run here in the test JVM. The keystore
 * settings are the ones a process gives in LOOKER_MASTER_KEY and LOOKER_MAESTRO_EKEK.
 */
object MaestroServices {
    /**
     * Random 32 bytes per JVM, so encrypted data never carries across runs; the map is public so
     * MunchTest can copy it into a child process.
     */
    val keyEnv = mutableMapOf("looker_master_key" to Base64.getEncoder().encodeToString(Random.nextBytes(32)))
    private val keyConfig = KeyStoreConfiguration(object : EnvironmentInterface {
        override fun internalGet(key: String) = keyEnv[key]
    })

    init {
        // keyConfig reads keyEnv at every lookup, so the EKEK must be written here, after the
        // master key and before any crypt call.
        keyEnv["looker_maestro_ekek"] = KeyStoreFactory(keyConfig).generateEkekString()
        // Non-persistent and without JMX, so the broker keeps nothing on disk; it is never stopped
        // and lives as long as the JVM.
        BrokerService().apply {
            isPersistent = false
            isUseJmx = false
            addConnector("tcp://localhost:61616")
            start()
        }
    }

    /**
     * Builds the keystore for MAESTRO_NAME and wraps it in an AES-GCM CryptAPI.
     */
    fun crypt(): CryptAPI = CryptAPI.create(KeyStoreFactory(keyConfig).create(MAESTRO_NAME), "AES-GCM")
}
