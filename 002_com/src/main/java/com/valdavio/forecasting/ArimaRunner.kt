/*
 * Fits a seasonal ARIMA model through the Workday Arima library and repackages its forecast,
 * bounds and RMSE together with the parameters used.
 */
package com.valdavio.forecasting

import com.workday.insights.timeseries.arima.Arima
import com.workday.insights.timeseries.arima.struct.ArimaParams

object ArimaRunner {
    fun run(
        dataset: DoubleArray,
        size: Int,
        p: Int, d: Int, q: Int,
        P: Int, D: Int, Q: Int,
        m: Int
    ): ArimaResult {
        val parameters = ArimaParams(p, d, q, P, D, Q, m)
        val forecastResult = Arima.forecast_arima(dataset, size, parameters)
        return ArimaResult(
            forecastResult.forecast,
            forecastResult.forecastLowerConf,
            forecastResult.forecastUpperConf,
            forecastResult.rmse,
            parameters
        )
    }

    /**
     * Unpacks an existing ArimaParams so both overloads share one construction path; the returned
     * result carries a newly built parameter object.
     */
    fun run(
        dataset: DoubleArray,
        size: Int,
        parameters: ArimaParams
    ) = run(
        dataset,
        size,
        parameters.p,
        parameters.d,
        parameters.q,
        parameters.P,
        parameters.D,
        parameters.Q,
        parameters.m
    )
}
