/*
 * Groups a worker's mailer and pool settings into one value.
 */
package com.valdavio.configuration.contracts

data class Worker (val mailer: Mailer, val pool: Pool)
