/*
 * Upper bounds on the seasonal orders swept by the automatic ARIMA search.
 */
package com.valdavio.forecasting

data class SeasonalMax(
    val PMax: Int = 2,
    val QMax: Int = 2,
    val DMax: Int = 1
)
