/*
 * Fixes AWSKeyStore to AES-GCM 128 and delegates every KeyStoreAPI member to it.
 */
package com.valdavio.keystore.awskms

import com.valdavio.crypt.EncryptionAlgorithmID
import com.valdavio.keystore.KeyStoreAPI

class KeyStore128(
    masterKeyId: String,
    encryptionContext: String,
) : KeyStoreAPI by AWSKeyStore(
    EncryptionAlgorithmID.AES_GCM_128, masterKeyId, encryptionContext,
)
