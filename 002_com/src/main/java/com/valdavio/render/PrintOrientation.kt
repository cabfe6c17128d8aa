/*
 * Names the two print orientations, landscape and portrait page layout.
 */
package com.valdavio.render

enum class PrintOrientation {
    LANDSCAPE,
    PORTRAIT
}
