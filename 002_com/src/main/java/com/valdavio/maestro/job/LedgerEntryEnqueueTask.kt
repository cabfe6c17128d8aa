/*
 * Ledger entry recording that the named task joined the queue.
 */
package com.valdavio.maestro.job

class LedgerEntryEnqueueTask(val task: String) : LedgerEntry() {
    override fun toString(): String = super.toString() + "enqueue $task"
}
