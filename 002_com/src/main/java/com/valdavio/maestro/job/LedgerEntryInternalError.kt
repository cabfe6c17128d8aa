/*
 * Renders an internal-error ledger entry by appending "internal error" and its message to the base
 * text.
 */
package com.valdavio.maestro.job

class LedgerEntryInternalError(val msg: String) : LedgerEntry() {
    override fun toString(): String {
        return "${super.toString()}internal error $msg"
    }
}
