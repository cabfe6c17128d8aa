/*
 * Renders a ledger entry that records that something was published.
 */
package com.valdavio.maestro.job

class LedgerEntryPublished : LedgerEntry() {
    override fun toString(): String {
        return "${super.toString()}published"
    }
}
