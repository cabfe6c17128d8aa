/*
 * Two page-size choices for PDF output, each with its width and height.
 */
package com.valdavio.render

/**
 * PDF page sizes, width and height in inches. Job JSON names them by constant. FitToContent prints
 * one page as large as the content, so its width and height are not read.
 */
enum class PageSize(val width: Double, val height: Double) {
    LETTER(8.5, 11.0),
    FitToContent(0.0, 0.0)
}
