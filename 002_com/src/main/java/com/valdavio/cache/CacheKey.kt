package com.valdavio.cache

/**
 * A cache key represents a specific object.
 *
 * The following components are required to define a cache key:
 * [namespacePrefix] - specifies the layer of cache being accessed e.g. the lookml layer, the query layer etc..
 * [externalKey] - specifies the specific object in the cache key
 *
 */
data class CacheKey(
    val externalKey: String,
    val namespacePrefix: String,
) {
    /**
     * Internal keys have the following format:
     * [namespace prefix]:[object identifier]:[caller provided external key]
     *
     * This can be used to describe a particular object in cache.
     */
    private fun internalKeyWithIdentifier(identifier: String): String =
        "$namespacePrefix:$identifier:$externalKey"

    /**
     * These are not constructor parameters, so they take no part in data-class equality.
     */
    val metaKey =
        internalKeyWithIdentifier(metaIdentifier)
    val valueKey =
        internalKeyWithIdentifier(valueIdentifier)

    val streamKey =
        internalKeyWithIdentifier(streamIdentifier)

    companion object {
        val metaIdentifier = "meta"
        val valueIdentifier = "value"
        val streamIdentifier = "stream"

        /**
         * Convenience method to convert internal keys into cache keys.
         */
        fun fromInternalKey(key: String): CacheKey {
            // limit = 3 keeps colons in the external key: "lookml:value:a:b" gives prefix "lookml"
            // and external key "a:b".
            val pieces = key.split(':', limit = 3)
            // A key with fewer than two colons cannot be parsed.
            if (pieces.size != 3) {
                throw IllegalArgumentException("Unable to parse internal key: $key")
            }

            // The identifier piece is dropped, so meta, value and stream keys all map back to the
            // same CacheKey.
            return CacheKey(
                namespacePrefix = pieces[0],
                externalKey = pieces[2],
            )
        }
    }
}
