/*
 * Ledger entry marking a job as aborted; has no payload.
 */
package com.valdavio.maestro.job

class LedgerEntryAborted : LedgerEntry() {
    override fun toString(): String = super.toString() + "aborted"
}
