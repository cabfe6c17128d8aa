/*
 * Kinds of render asset; each enum name becomes a property name on window.renderAssets.
 */
package com.valdavio.render

enum class RenderAssetType {
    ALERT_PREASSEMBLED_RENDER_DATA
}
