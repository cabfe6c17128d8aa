/*
 * Checks that ForecastRunner.autoArima, given 84 daily points with 7 and "days", returns seven
 * forecast points, each mean lying strictly between its lower and upper confidence bounds.
 */
package com.valdavio.forecasting

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.math.sin

class ForecastRunnerTest {
    // Twelve weeks of daily points: a pattern that repeats every 7 points, on a slow rise, with noise.
    private val series = DoubleArray(84) { i -> 100.0 + i + 20.0 * listOf(0, 3, 5, 8, 10, 6, 2)[i % 7] + 5.0 * sin(i * i.toDouble()) }

    @Test
    fun `auto arima forecasts a short daily series with the mean inside its bounds`() {
        val result = ForecastRunner.autoArima(series, 7, "days")
        assertEquals(7, result.mean.size)
        (0 until 7).forEach { assertTrue(result.lowerCI[it] < result.mean[it] && result.mean[it] < result.upperCI[it]) }
    }
}
