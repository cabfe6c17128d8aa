/*
 * One page to load: its URL, an optional render script and optional assets.
 */
package com.valdavio.render

data class PageVisit(val url: String, val script: String? = null, val assets: List<PageVisitAsset>? = null)
