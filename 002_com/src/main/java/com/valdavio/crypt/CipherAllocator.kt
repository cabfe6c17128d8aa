/*
 * Builds Cipher instances for a transformation string, trying one shared BouncyCastle provider
 * first and retrying with the default JCA providers if that lookup throws.
 */
package com.valdavio.crypt

import java.security.NoSuchAlgorithmException

import javax.crypto.Cipher
import javax.crypto.NoSuchPaddingException

import org.bouncycastle.jce.provider.BouncyCastleProvider

internal object CipherAllocator {
    private val bouncyCastleProvider = BouncyCastleProvider()

    /**
     * Creates the cipher with the BouncyCastle provider, falling back to the default
     * providers if that fails.
     */
    fun create(transformation: String): Cipher {
        return try {
            Cipher.getInstance(transformation, bouncyCastleProvider)
        } catch (ex: NoSuchAlgorithmException) {
            ex.printStackTrace()
            // Only the first failure is printed; an exception from this fallback call reaches the
            // caller.
            Cipher.getInstance(transformation)
        } catch (ex: NoSuchPaddingException) {
            ex.printStackTrace()
            Cipher.getInstance(transformation)
        } catch (ex: SecurityException) {
            ex.printStackTrace()
            Cipher.getInstance(transformation)
        } catch (ex: RuntimeException) {
            // SecurityException is already caught above, so this catches any other unchecked error
            // and also falls back.
            ex.printStackTrace()
            Cipher.getInstance(transformation)
        }
    }
}
