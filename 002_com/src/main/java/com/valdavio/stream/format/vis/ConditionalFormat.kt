/*
 * Holds one conditional formatting rule: its type, values, target fields, colors, gradient and
 * font styles.
 */
package com.valdavio.stream.format.vis

data class ConditionalFormat(
    val type: ConditionalFormatType,
    val values: List<String>,
    val backgroundColor: String?,
    val fontColor: String?,
    val bold: Boolean,
    val italic: Boolean,
    val strikethrough: Boolean,
    val fields: List<String>,
    val gradient: Gradient?,
)
