/*
 * Asset bytes tagged by type, which render() exposes to page scripts as UTF-8 text.
 */
package com.valdavio.render

data class PageVisitAsset(val type: RenderAssetType, val value: ByteArray)
