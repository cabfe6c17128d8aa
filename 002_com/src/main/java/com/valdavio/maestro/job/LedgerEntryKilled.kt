/*
 * Renders a ledger entry that marks a job as killed.
 */
package com.valdavio.maestro.job

class LedgerEntryKilled : LedgerEntry() {
    override fun toString(): String {
        return "${super.toString()}killed"
    }
}
