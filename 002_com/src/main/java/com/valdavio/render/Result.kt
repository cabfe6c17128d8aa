/*
 * One rendered output's bytes with its type and optional context. equals and hashCode are
 * overridden because a data class compares a ByteArray by reference; here two results with the
 * same byte content are equal.
 */
package com.valdavio.render

data class Result(val bytes: ByteArray, val renderType: RenderType, val imageContext: String? = null) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Result

        return bytes.contentEquals(other.bytes) && renderType == other.renderType && imageContext == other.imageContext
    }

    override fun hashCode(): Int {
        var result = bytes.contentHashCode()
        result = 31 * result + renderType.hashCode()
        result = 31 * result + (imageContext?.hashCode() ?: 0)
        return result
    }
}
