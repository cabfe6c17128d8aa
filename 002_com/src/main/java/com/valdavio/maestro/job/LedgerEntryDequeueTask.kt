/*
 * Ledger entry recording that the named task left the queue.
 */
package com.valdavio.maestro.job

class LedgerEntryDequeueTask(val task: String) : LedgerEntry() {
    override fun toString(): String = super.toString() + "dequeue $task"
}
