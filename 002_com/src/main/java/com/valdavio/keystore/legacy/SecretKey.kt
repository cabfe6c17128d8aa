/*
 * Stores the five constructor values as read-only properties to implement LegacySecretKeyAPI.
 */
package com.valdavio.keystore.legacy

internal class SecretKey(
    override val encryptedKey: ByteArray,
    override val plainTextKey: ByteArray,
    override val iv: ByteArray,
    override val useInternalIV: Boolean,
    override val canReKey: Boolean
) : LegacySecretKeyAPI
