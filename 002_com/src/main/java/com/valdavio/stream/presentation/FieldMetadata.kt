/*
 * Describes one result column's field through its names, labels, type, category, alignment,
 * visibility, approximation strategy and the cell formatter it uses.
 */
package com.valdavio.stream.presentation

import com.valdavio.lookml_common.LookmlFieldType
import com.valdavio.stream.format.CellFormatter

class FieldMetadata(
    val columnName: String,
    val fieldName: String,
    val fieldCategory: FieldCategory,
    val lookmlFieldType: LookmlFieldType,
    val alignment: FieldAlignment,
    val fieldLabel: String,
    val fieldLabelShort: String,
    val approximateStrategy: ApproximateStrategy,
    val visible: Boolean,
    val formatter: CellFormatter,
)
