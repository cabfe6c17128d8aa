/*
 * Renders a ledger entry that records polling of a parent.
 */
package com.valdavio.maestro.job

class LedgerEntryPollParent : LedgerEntry() {
    override fun toString(): String {
        return "${super.toString()}polling parent"
    }
}
