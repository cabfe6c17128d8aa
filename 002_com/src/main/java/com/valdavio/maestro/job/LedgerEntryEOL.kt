/*
 * Ledger entry marking end of life; carries no data.
 */
package com.valdavio.maestro.job

class LedgerEntryEOL : LedgerEntry() {
    override fun toString(): String = super.toString() + "EOL"
}
