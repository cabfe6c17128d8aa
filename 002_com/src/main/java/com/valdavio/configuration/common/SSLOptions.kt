/*
 * Maps ssl.* keys to option names; ssl.enabled maps to the bare name ssl rather than to one built
 * from the key.
 */
package com.valdavio.configuration.common

object SSLOptions {
    val configurationMap = mapOf(
        "ssl.enabled" to "ssl",
        "ssl.provided_externally_by" to "ssl_provided_externally_by",
        "ssl.keystore" to "ssl_keystore",
        "ssl.keystore_pass_file" to "ssl_keystore_pass_file",
        "ssl.keystore_pass" to "ssl_keystore_pass"
    )
}
