/*
 * Gives callers one entry point: fixed-order forecasts go straight to ArimaRunner, while automatic
 * ones go to AutoArimaRunner, with default search limits filled in when none are given.
 */
package com.valdavio.forecasting

object ForecastRunner {
    fun arima(
        dataset: DoubleArray,
        size: Int,
        p: Int, d: Int, q: Int,
        P: Int, D: Int, Q: Int,
        m: Int
    ) = ArimaRunner.run(
        dataset, size, p, d, q, P, D, Q, m
    )

    fun autoArima(
        dataset: DoubleArray,
        size: Int,
        seasonalityGranularity: String
    ): ArimaResult {
        // Defaults cap p and q at 5, d at 2, P and Q at 2, and D at 1.
        val orderMax = OrderMax()
        val seasonalMax = SeasonalMax()

        return autoArima(
            dataset, size, seasonalityGranularity,
            orderMax, seasonalMax
        )
    }

    fun autoArima(
        dataset: DoubleArray,
        size: Int,
        seasonalityGranularity: String,
        orderMax: OrderMax,
        seasonalMax: SeasonalMax
    ): ArimaResult {

        return AutoArimaRunner.run(
            dataset,
            size,
            seasonalityGranularity,
            orderMax,
            seasonalMax
        )
    }
}
