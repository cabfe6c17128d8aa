/*
 * Exception subclass that passes the given string straight through as its message.
 */
package com.valdavio.maestro.job

class InvalidLedgerEntry(s: String) : Exception(s)
