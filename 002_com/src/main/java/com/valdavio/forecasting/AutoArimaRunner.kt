/*
 * Searches for low-RMSE seasonal ARIMA orders greedily: it fits a fixed baseline, then sweeps one
 * order at a time over its range while holding the others at the best values so far. Each
 * candidate is fitted through ArimaRunner and kept only when its RMSE is strictly lower than the
 * current best, so earlier settings win ties. createParameters copies a parameter set with one
 * field replaced, and getSeasonality maps a granularity label to seasonal periods.
 */
package com.valdavio.forecasting

import com.workday.insights.timeseries.arima.struct.ArimaParams

object AutoArimaRunner {
    fun run(
        dataset: DoubleArray,
        size: Int,
        seasonalityGranularity: String,
        orderMax: OrderMax,
        seasonalMax: SeasonalMax
    ): ArimaResult {

        val seasonality = getSeasonality(seasonalityGranularity)

        // Sweep order is P, Q, D, q, d, p; each range starts at 0 except p, which runs from 1 to
        // pMax + 1, so the default pMax of 5 tries 1 through 6.
        val parameters = arrayOf(
            "P" to IntArray(seasonalMax.PMax + 1) { it },
            "Q" to IntArray(seasonalMax.QMax + 1) { it },
            "D" to IntArray(seasonalMax.DMax + 1) { it },
            "q" to IntArray(orderMax.qMax + 1) { it },
            "d" to IntArray(orderMax.dMax + 1) { it },
            "p" to IntArray(orderMax.pMax + 1) { it + 1 }
        )

        val parametersHash = hashMapOf<String, Int>(
            "p" to 1, "d" to 0, "q" to 0,
            "P" to 0, "D" to 0, "Q" to 0
        )

        // Baseline AR(1) fit with the first seasonal period; a candidate must beat its RMSE to be
        // kept.
        var bestResult = ArimaRunner.run(
            dataset, size, 1, 0, 0, 0, 0, 0, seasonality[0]
        )
        var bestParameters = ArimaParams(1, 0, 0, 0, 0, 0, seasonality[0])

        var listParameters = parameters.toList()

        // Tune one parameter at a time, starting from the best parameters found so far
        while (listParameters.isNotEmpty()) {
            val pair = listParameters.first()
            val key = pair.first
            val values = pair.second

            for (value in values) {
                // Only one field differs from the current best, so a value adopted for an earlier
                // key carries into every later sweep.
                val parameters = createParameters(
                    bestParameters,
                    key,
                    value
                )
                parametersHash[key] = value
                for (m in seasonality) {
                    val result = ArimaRunner.run(dataset, size, parameters)
                    if (result.rmse < bestResult.rmse) {
                        bestResult = result
                        bestParameters = result.parameters
                    }
                }
            }
            listParameters = listParameters.drop(1)
        }

        return bestResult
    }

    /**
     * Keys other than the seven handled names return the input unchanged rather than failing.
     */
    fun createParameters(
        initialParameters: ArimaParams,
        key: String,
        value: Int
    ) = when (key) {
        "P" -> ArimaParams(
            initialParameters.p, initialParameters.d,
            initialParameters.q, value, initialParameters.D,
            initialParameters.Q, initialParameters.m
        )
        "D" -> ArimaParams(
            initialParameters.p, initialParameters.d,
            initialParameters.q, initialParameters.P,
            value, initialParameters.Q, initialParameters.m
        )
        "Q" -> ArimaParams(
            initialParameters.p, initialParameters.d,
            initialParameters.q, initialParameters.P,
            initialParameters.D, value, initialParameters.m
        )
        "p" -> ArimaParams(
            value, initialParameters.d,
            initialParameters.q, initialParameters.P,
            initialParameters.D, initialParameters.Q, initialParameters.m
        )
        "d" -> ArimaParams(
            initialParameters.p, value,
            initialParameters.q, initialParameters.P,
            initialParameters.D, initialParameters.Q, initialParameters.m
        )
        "q" -> ArimaParams(
            initialParameters.p, initialParameters.d,
            value, initialParameters.P, initialParameters.D,
            initialParameters.Q, initialParameters.m
        )
        "m" -> ArimaParams(
            initialParameters.p, initialParameters.d,
            initialParameters.q, initialParameters.P,
            initialParameters.D, initialParameters.Q, value
        )
        else -> initialParameters
    }

    /**
     * Unrecognized labels fall back to a period of 1, so the list is never empty and
     * seasonality[0] above is always defined; only that first entry ends up as m, since no "m" key
     * is swept.
     */
    fun getSeasonality(granularity: String) = when (granularity) {
        "minute" -> intArrayOf(30, 60)
        "days" -> intArrayOf(7, 14, 30)
        "months" -> intArrayOf(1, 3, 12)
        else -> intArrayOf(1)
    }
}
