package com.valdavio.maestro

import com.valdavio.crypt.CryptAPI
import com.valdavio.keystore.keyStoreFactory
import com.valdavio.maestro.datastore.HellToolDataStore
import com.valdavio.maestro.datastore.HellToolDataStoreCacheInterface
import com.valdavio.maestro.datastore.InMemoryDataStore
import com.valdavio.maestro.datastore.RedisDataStore
import com.valdavio.maestro.messaging.InMemoryMessaging
import com.valdavio.maestro.messaging.JMSMessaging
import com.valdavio.maestro.messaging.TenantAwareQueueNamer
import com.valdavio.maestro.statestore.HellToolStateStore
import com.valdavio.maestro.statestore.HellToolStateStoreModelInterface
import com.valdavio.maestro.statestore.InMemoryStateStore
import com.valdavio.maestro.statestore.RedisStateStore
import com.valdavio.services.DiscoveryType
import com.valdavio.services.discovery

/**
 * Builds Maestro instances whose data store, state store and queue names are all scoped by
 * instanceIdentifier, except where noted per method.
 */
object MaestroFactory {

    /*
     *  Create a Maestro instance connected with Redis and JMS for queues.
     *  The optional crypt parameter will be used to encrypt/decrypt data from Redis.
     */
    @JvmStatic
    @JvmOverloads
    fun create(
      instanceIdentifier: String,
      crypt: CryptAPI = CryptAPI.Factory.create(keyStoreFactory.create(MAESTRO_NAME), "AES-GCM")
    ): Maestro {
        // When crypt is omitted, a new CryptAPI is built from the keyStore entry MAESTRO_NAME on
        // every call. Only the data store receives it; the state store and messaging do not.
        val maestro = Maestro(
          instanceIdentifier = instanceIdentifier,
          dataStore = RedisDataStore(
            discovery.discoverWithDefault(DiscoveryType.MaestroRedisDataStore),
            instanceIdentifier,
            crypt
          ),
          stateStore = RedisStateStore(
            discovery.discoverWithDefault(DiscoveryType.MaestroRedisStateStore),
            instanceIdentifier
          ),
          messaging = JMSMessaging(
            discovery.discoverWithDefault(DiscoveryType.MaestroActiveMq),
            TenantAwareQueueNamer(instanceIdentifier)
          )
        )
        return maestro
    }

    /*
     *  Create a Maestro instance for HellTool  The user needs to provide the implementation
     *  for the state store and data store model&cache interfaces.
     *
     *  Arguments:
     *    instanceIdentifier - a name that represents the tenant
     *    helltoolStateStoreModel - implementation of the HellToolStateStoreModelInterface interface
     *    helltoolDataStoreCache - implementation of the HellToolDataStoreCacheInterface interface
     *    brokerURL - URL of the JMS broker used for messaging
     */
    @JvmStatic
    fun createHT(
      instanceIdentifier: String,
      helltoolStateStoreModel: HellToolStateStoreModelInterface,
      helltoolDataStoreCache: HellToolDataStoreCacheInterface,
      brokerURL: String
    ): Maestro {
        // The broker URL is taken as given rather than discovered. HellToolDataStore ignores
        // instanceIdentifier, so tenant separation of job data depends on the supplied cache.
        val maestro = Maestro(
          instanceIdentifier = instanceIdentifier,
          dataStore = HellToolDataStore(helltoolDataStoreCache),
          stateStore = HellToolStateStore(instanceIdentifier, helltoolStateStoreModel),
          messaging = JMSMessaging(
            brokerURL,
            TenantAwareQueueNamer(instanceIdentifier)
          )
        )
        return maestro
    }

    /*
     * Create a local, in-memory Maestro instance.  All state lives in the in process memory space.
     * Timeouts are set to 1.
     */
    @JvmStatic
    fun createInMemory(instanceIdentifier: String): Maestro {
        // InMemoryDataStore and InMemoryStateStore are process-wide objects, so every in-memory
        // instance shares them. Only messaging is new per call.
        val maestro = Maestro(
          instanceIdentifier = instanceIdentifier,
          dataStore = InMemoryDataStore,
          stateStore = InMemoryStateStore,
          messaging = InMemoryMessaging(),
          retryPeriodMs = 1L,
          parentQueueThrottleMillis = 1L,
          shutdownWaitMillis = 1L
        )
        return maestro
    }

}
