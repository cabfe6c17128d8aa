/*
 * Renders a ledger entry that records received results.
 */
package com.valdavio.maestro.job

class LedgerEntryReceivedResults : LedgerEntry() {
    override fun toString(): String {
        return "${super.toString()}received results"
    }
}
