/*
 * Upper bounds on the non-seasonal orders swept by the automatic ARIMA search.
 */
package com.valdavio.forecasting

data class OrderMax(
    val pMax: Int = 5,
    val qMax: Int = 5,
    val dMax: Int = 2
)
