/*
 * Maps each named encrypted collection to an IV policy and a re-key flag, and produces the IV
 * bytes that policy calls for. An instance is built once, with a flag for whether an external key
 * exists. That flag sets the IV policy of the collections tagged with ivOption; every other
 * collection has a fixed choice. Callers look up a collection with named and then call iv() on it
 * for each encryption.
 */
package com.valdavio.keystore.legacy

import java.security.SecureRandom

class CryptCollectionSettings(hasExternalKey: Boolean) {

    /**
     * With no external key these collections share the fixed IV. With one, each call produces a
     * fresh random IV.
     */
    private val ivOption: IV =
        if (!hasExternalKey) IV.Fixed else IV.Random
    private val _cryptCollections: HashMap<String, CryptCollection>

    init {
        // Entries given no arguments default to a random IV with re-keying allowed. The keys must
        // exactly match the collection names that callers pass to named.
        _cryptCollections =
            hashMapOf(
                "access_token" to CryptCollection(iv = IV.Fixed),
                "action_hub_secret_user_state" to CryptCollection(),
                "backup" to CryptCollection(reKey = ReKey.No),
                "backup_configuration" to CryptCollection(iv = ivOption),
                "cache_file" to CryptCollection(),
                "credentials_api3" to CryptCollection(iv = ivOption),
                "credentials_google" to CryptCollection(),
                "credentials_oidc" to CryptCollection(),
                "credentials_saml" to CryptCollection(),
                "credentials_looker_openid" to CryptCollection(),
                "credentials_totp" to CryptCollection(),
                "crypt_canary" to CryptCollection(),
                "db_connection" to CryptCollection(iv = ivOption),
                "db_connection_certificate" to CryptCollection(),
                "db_connection_override" to CryptCollection(iv = ivOption),
                "db_credentials" to CryptCollection(),
                "email_verification" to CryptCollection(),
                "embed_secret" to CryptCollection(),
                "ephemeral_login_token" to CryptCollection(reKey = ReKey.No),
                "google_config" to CryptCollection(iv = ivOption),
                "integration_hub" to CryptCollection(),
                "ldap_config" to CryptCollection(iv = ivOption),
                "license_local" to CryptCollection(iv = ivOption),
                "license_remote" to CryptCollection(iv = IV.Fixed, reKey = ReKey.No),
                "license_validation_response" to CryptCollection(),
                "mail_job" to CryptCollection(),
                "oauth_application" to CryptCollection(),
                "oauth_user_state" to CryptCollection(),
                "oidc_config" to CryptCollection(),
                "password_reset_token" to CryptCollection(iv = IV.Fixed),
                "prefetch" to CryptCollection(),
                "project_configuration" to CryptCollection(iv = ivOption),
                "project_resource_parameter" to CryptCollection(iv = IV.Fixed, reKey = ReKey.No),
                "proxy_user_id" to CryptCollection(reKey = ReKey.No),
                "proxy_verification_token" to CryptCollection(),
                "render_data" to CryptCollection(reKey = ReKey.No),
                "repository_credential" to CryptCollection(),
                "scheduled_plan_destination" to CryptCollection(),
                "slack_identity" to CryptCollection(),
                "smtp_settings" to CryptCollection(),
                "user_attribute" to CryptCollection(iv = IV.Fixed),
                "user_attribute_group_value" to CryptCollection(iv = IV.Fixed),
                "user_attribute_user_value" to CryptCollection(iv = IV.Fixed),
                "xlsx_shared_strings" to CryptCollection()
            )
    }

    fun named(
        name: String
    ): CryptCollection {
        // getValue throws NoSuchElementException for a name that is not in the map, so an unknown
        // collection never gets default settings.
        return _cryptCollections.getValue(name)
    }

    enum class IV {
        Fixed,
        Random
    }

    enum class ReKey {
        Yes,
        No
    }

    class CryptCollection(
        val iv: IV = IV.Random,
        val reKey: ReKey = ReKey.Yes
    ) {
        /**
         * Fixed returns the same FIXED_IV array instance on every call, so the result must be
         * treated as read-only. Random returns a new array of the same length.
         */
        fun iv(): ByteArray {
            return if (iv == IV.Fixed) {
                FIXED_IV
            } else {
                ByteArray(FIXED_IV.size).apply {
                    SECURE_RANDOM.nextBytes(this)
                }
            }
        }
    }

    private companion object {
        /**
         * sliceArray(0..15) is inclusive, so it keeps the first 16 bytes of the string's UTF-8
         * encoding.
         */
        private val FIXED_IV = "OpenSSL for JRuby rulez!".toByteArray().sliceArray(0..15)
        /**
         * One SecureRandom, shared by every collection, supplies all the random IVs.
         */
        private val SECURE_RANDOM = SecureRandom()
    }
}
