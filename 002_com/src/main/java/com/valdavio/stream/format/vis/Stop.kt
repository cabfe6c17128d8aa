package com.valdavio.stream.format.vis

data class Stop(
    val color: String,
    val constraint: Constraint,
) {
    val hexColor: String
        // hex value without a leading '#'; named colors map to fixed values, anything else is white
        get() {
            // Branch order matters. A leading '#' removes every '#' in the string, so "#FF0000"
            // gives "FF0000".
            val c =
                if (color.startsWith("#")) {
                    // strip the leading '#'
                    color.replace("#", "")
                } else if (HEX_REGEX.matches(color)) {
                    // presume this is a valid CSS-style 6- or 8-char hex string
                    color
                } else {
                    // Names are matched case-sensitively, and any unknown name falls back to
                    // white.
                    when (color) {
                        "orange" -> "FFC800"
                        "yellow" -> "FFFF00"
                        "red" -> "FF0000"
                        "blue" -> "0000FF"
                        "cyan" -> "00FFFF"
                        "gray" -> "808080"
                        "pink" -> "FFAFAF"
                        "black" -> "000000"
                        "green" -> "00FF00"
                        "white" -> "FFFFFF"
                        "lightGray" -> "C0C0C0"
                        "magenta" -> "FF00FF"
                        "darkGray" -> "404040"
                        else -> "FFFFFF"
                    }
                }
            return c
        }

    companion object {
        private val HEX_REGEX = "[\\dA-f]{6,8}".toRegex()
    }
}
