package com.valdavio.maestro.datastore

/**
 * Storage the caller supplies to HellToolDataStore, holding whole per-job maps.
 */
interface HellToolDataStoreCacheInterface {

    fun setEntry(key: String, value: Any)

    fun getEntry(key: String): Any?

    fun deleteEntry(key: String)
}
