/*
 * Extends the secret-key contract with an IV and flags for internal IV use and re-keying.
 */
package com.valdavio.keystore.legacy

import com.valdavio.keystore.SecretKeyAPI

interface LegacySecretKeyAPI : SecretKeyAPI {

    val iv: ByteArray

    val useInternalIV: Boolean

    val canReKey: Boolean
}
