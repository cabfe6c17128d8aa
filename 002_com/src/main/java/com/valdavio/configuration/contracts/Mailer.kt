package com.valdavio.configuration.contracts

/**
 * Configuration for Mailer.
 *
 * @property port The port of Mailer.
 * @property host The host of Mailer.
 * @property domain The domain of Mailer.
 * @property fromEmail The email to send from.
 * @property username The username.
 * @property password The password.
 */
data class Mailer(val port: Int, val host: String, val domain: String, val fromEmail: String, val username: String, val password: String)
