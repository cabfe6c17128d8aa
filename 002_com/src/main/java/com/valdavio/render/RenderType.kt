/*
 * Kinds of output a render produces; captureScreenshot turns only JPG into JPEG.
 */
package com.valdavio.render

enum class RenderType { JPG, PDF, PNG }
