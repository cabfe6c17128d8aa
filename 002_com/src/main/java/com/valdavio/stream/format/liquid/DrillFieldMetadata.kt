/*
 * Describes one drill field. LinkMetadata filters on its row value when it is on and present, and
 * otherwise falls back to formValue.
 */
package com.valdavio.stream.format.liquid

import com.valdavio.lookml_common.LookmlFieldType

data class DrillFieldMetadata(
    val name: String,
    val lookmlFieldType: LookmlFieldType,
    val on: Boolean,
    val pivot: Boolean,
    val formValue: String,
)
