/*
 * Ledger entry recording that the named task was committed.
 */
package com.valdavio.maestro.job

class LedgerEntryCommitTask(val task: String) : LedgerEntry() {
    override fun toString(): String = super.toString() + "commit $task"
}
