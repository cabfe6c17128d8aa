/*
 * Holds the constants that AWSKeyStore uses for validation, the context key and its name.
 */
@file:JvmName("KeyStoreKt")

package com.valdavio.keystore.awskms

internal const val MASTER_KEY_ID_PREFIX = "alias/"

internal const val encryptionContextKey = "LookerEncryptionContextKey"

internal const val MAX_EC_BYTES = 1024

internal const val KEYSTORE_NAME = "AWS_KMS"
