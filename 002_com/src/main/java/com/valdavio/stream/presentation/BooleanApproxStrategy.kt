/*
 * Approximation strategy that carries one fixed yes-or-no flag.
 */
package com.valdavio.stream.presentation

class BooleanApproxStrategy(val approximate: Boolean) : ApproximateStrategy()
