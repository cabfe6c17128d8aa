/*
 * Builds a map for one Liquid view prefix whose lookups are answered by the query context on each
 * get.
 */
package com.valdavio.aragonite.prepare

internal class LiquidViewGetter(
    private val context: LookmlLiquidRenderer.QueryLiquidContext,
    private val firstLiquidKey: String
) :
    () -> Map<String, Any?> {
    override fun invoke(): Map<String, Any?> {
        // Only get is overridden, so size, keys and containsKey come from the empty map and
        // iteration sees nothing.
        return object : Map<String, Any?> by emptyMap() {
            override fun get(key: String): Any? = when {
                key.startsWith('_') -> when (key) {
                    "_in_query" -> context.liquidViewInQuery(firstLiquidKey)
                    else -> TODO("more view keys")
                }

                else -> context.liquidFieldForKey("$firstLiquidKey.$key")

            }
        }
    }
}
