/*
 * Ledger entry recording that a child job was created for a task.
 */
package com.valdavio.maestro.job

class LedgerEntryCreateChild(val task: String, val childID: JobID) : LedgerEntry() {
    override fun toString(): String = super.toString() + "create $childID for $task"
}
