/*
 * Bundles the HTML with the view, model, explore and field it belongs to; link metadata, query
 * params and static link are optional, and internal parameters default to Aragonite's.
 */
package com.valdavio.stream.format.liquid

import com.valdavio.aragonite.Aragonite
import com.valdavio.aragonite.interfaces.Model
import com.valdavio.aragonite.interfaces.QueryInternalParameters

data class LiquidMetadata(
    val html: String,
    val viewName: String,
    val model: Model,
    val exploreName: String,
    val fieldName: String,
    val linkMetadata: LinkMetadata? = null,
    val queryParams: Map<String, Any> = emptyMap(),
    val internalParams: QueryInternalParameters = Aragonite.defaultInternalParameters,
    val staticLink: String? = null,
)
