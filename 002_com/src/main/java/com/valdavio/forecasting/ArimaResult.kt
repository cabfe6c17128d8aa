/*
 * Holds one forecast's mean, confidence bounds, RMSE and the parameters that produced it.
 */
package com.valdavio.forecasting

import com.workday.insights.timeseries.arima.struct.ArimaParams

data class ArimaResult(
    val mean: DoubleArray,
    val lowerCI: DoubleArray,
    val upperCI: DoubleArray,
    val rmse: Double,
    val parameters: ArimaParams
)
