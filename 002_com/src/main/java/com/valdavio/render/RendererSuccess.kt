/*
 * A successful render with its list of outputs. equals compares the message and the renders pair
 * by pair, using Result's content-based equality, and ignores logs; hashCode uses the same two
 * fields.
 */
package com.valdavio.render

class RendererSuccess(message: String, val renders: List<Result>, logs: StringBuffer) :
    RendererResult(true, message, logs) {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as RendererSuccess

            return if (message == other.message && renders.size == other.renders.size)
                renders.zip(other.renders).all { (a, b) -> a == b }
            else false
        }

        override fun hashCode(): Int {
            var result = renders.hashCode()
            result = 31 * result + (message?.hashCode() ?: 0)
            return result
        }
    }
