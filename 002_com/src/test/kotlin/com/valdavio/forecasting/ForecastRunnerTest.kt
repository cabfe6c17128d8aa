package com.valdavio.forecasting

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ForecastRunnerTest {
    // Ten years of a monthly pattern that repeats every 12 points, on a slow rise.
    private val series = DoubleArray(120) { i -> 100.0 + i + 20.0 * listOf(0, 3, 5, 8, 10, 6, 2, -1, -4, -6, -3, 0)[i % 12] }

    @Test
    fun `arima with given orders gives mean, bounds, rmse and parameters`() {
        val result = ForecastRunner.arima(series, 4, 1, 0, 0, 0, 0, 0, 1)
        assertEquals(4, result.mean.size)
        (0 until 4).forEach { assertTrue(result.lowerCI[it] < result.mean[it] && result.mean[it] < result.upperCI[it]) }
        assertTrue(result.rmse.isFinite())
        assertEquals(1, result.parameters.p)
    }

    @Test
    fun `auto arima tries the seasonal periods of the granularity`() {
        val result = ForecastRunner.autoArima(series, 12, "months")
        assertEquals(12, result.parameters.m)
        assertEquals(12, result.mean.size)
    }
}
