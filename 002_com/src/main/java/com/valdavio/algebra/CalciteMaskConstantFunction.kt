package com.valdavio.algebra

/**
 * A First function that reports itself as non-deterministic.
 */
class CalciteMaskConstantFunction : Calcite.First() {
    /**
     * Returning false keeps Calcite from treating calls as constants it can reduce.
     */
    override fun isDeterministic(): Boolean {
        return false
    }
}
