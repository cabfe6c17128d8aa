/*
 * Marks a value approximate only when it strictly exceeds the threshold.
 */
package com.valdavio.stream.presentation

public class IntegerApproxStrategy(private val threshold: Int) : ApproximateStrategy() {
  public fun isApproximate(value: Double): Boolean {
    return value > threshold
  }
}
