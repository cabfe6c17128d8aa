/*
 * Turns a source ResultSet into presentation rows and a header. The constructor matches each
 * source column to its FieldMetadata by label. From that it builds header cells for visible,
 * non-hidden fields and one reusable PresentationResultSetCell per column, with a row-number cell
 * first when enabled. eachRow wraps the source in FilteredResultSets chosen by the vis settings,
 * then sends every row through a single mutable PresentationResultSetRow, either directly or
 * through LimitDisplayedRowsProcessor when a display limit is set. The top-level helpers pick
 * labels and names from the vis settings and turn column pivot data into presentation pivot cells.
 */
package com.valdavio.stream.presentation

import com.valdavio.stream.format.liquid.LiquidFormatter
import com.valdavio.stream.format.vis.LimitDisplayedRowsProcessor
import com.valdavio.stream.format.vis.RowNumberPresentationCell
import com.valdavio.stream.format.vis.VisFormatMetadata
import com.valdavio.stream.resultset.ColumnMetadata
import com.valdavio.stream.resultset.ColumnPivotType
import com.valdavio.stream.resultset.ResultSet
import com.valdavio.stream.resultset.ResultSetCell
import com.valdavio.stream.resultset.ResultSetRow
import com.valdavio.stream.resultset.RowType
import com.valdavio.stream.resultset.filter.FilteredResultSet
import com.valdavio.stream.resultset.inmemory.InMemoryResultSetCell


class PresentationResultSet(
    private val sourceResultSet: ResultSet,
    private val fieldMetadatas: List<FieldMetadata>,
    private val visFormatMetadata: VisFormatMetadata = VisFormatMetadata()
) : PresentationResult {
    /**
     * Holds only columns shown in the header, so once fields are hidden its positions no longer
     * line up with presentationCells.
     */
    private val headerCells: MutableList<PresentationCell>
    /**
     * Holds one cell for every source column, hidden or not, in source column order, after an
     * optional row-number cell.
     */
    private val presentationCells: MutableList<PresentationCell>
    private val presentationMetadatas: List<PresentationMetadata>
    override val header: PresentationHeader

    init {
        headerCells = mutableListOf()
        presentationCells = mutableListOf()

        // The row-number cell is added to both lists first, so it comes before every column cell
        // in the header and in rows.
        if (visFormatMetadata.showRowNumbers) {
            headerCells.add(RowNumberPresentationCell(""))
            presentationCells.add(RowNumberPresentationCell(""))
        }
        // If two FieldMetadata entries share a columnName, associateBy keeps the last one.
        val fieldMetadataByFieldName: Map<String, FieldMetadata> =
            fieldMetadatas.associateBy { it.columnName }
        presentationMetadatas =
            sourceResultSet.metadata
                .columns
                .map {
                    // Every source column label must match some FieldMetadata columnName, or
                    // construction fails with ColumnMissingFieldException.
                    val fieldMetadata = fieldMetadataByFieldName[it.label]
                        ?: throw ColumnMissingFieldException(it.label)
                    PresentationMetadata(it, fieldMetadata)
                }

        presentationMetadatas.forEach { metadata ->
            val pivotType = buildPresentationPivotType(
                metadata.columnMetadata.pivotType,
                fieldMetadataByFieldName,
                visFormatMetadata
            )
            val fieldLabel = metadata.fieldMetadata.getFieldLabel(visFormatMetadata)
            val formattedFieldName = metadata.fieldMetadata.getFormattedFieldName(visFormatMetadata)
            val presentationCell =
                InMemoryPresentationCell(
                    value = fieldLabel,
                    fieldName = metadata.fieldMetadata.fieldName,
                    fieldLabel = fieldLabel,
                    formattedFieldName = formattedFieldName,
                    lookmlFieldType = metadata.fieldMetadata.lookmlFieldType,
                    pivotType = pivotType,
                    fieldCategory = metadata.fieldMetadata.fieldCategory,
                    fieldAlignment = metadata.fieldMetadata.alignment,
                    isApproximate = false,
                    valueFormat = metadata.fieldMetadata.formatter.format,
                    usesLiquid = metadata.fieldMetadata.formatter is LiquidFormatter,
                    visible = metadata.fieldMetadata.visible
                )
            // A field is left out of the header when it is listed in hiddenFields or marked not
            // visible, but a row cell is still added for it below.
            if (!visFormatMetadata.hiddenFields.contains(metadata.fieldMetadata.fieldName) &&
                metadata.fieldMetadata.visible
            ) {
                headerCells.add(presentationCell)
            }

            // This cell has no sourceCell yet, and its value getters throw until one is assigned.
            presentationCells.add(PresentationResultSetCell(metadata.fieldMetadata, fieldMetadataByFieldName, visFormatMetadata))
        }

        header = PresentationHeader(headerCells, visFormatMetadata.conditionalFormats)
    }

    override fun eachRow(rowProcessor: (PresentationRow) -> Unit) {
        // Here We are applying any ResultSet transformations defined in visFormatMetadata.
        val visFormatResultSet = getVisFormatResultSet()

        // With no limit, rows are indexed from 0 in the order they come out of the filtered result
        // set.
        if (visFormatMetadata.limitDisplayedRows == null) {
            eachRow(visFormatResultSet, rowProcessor)
        } else {
            // A single row object is built here and handed to the limit processor, which reuses
            // it.
            val reusablePresentationRow = PresentationResultSetRow(
                presentationCells,
                visFormatMetadata,
                rowIndex = 0
            )
            val rowsProcessor = LimitDisplayedRowsProcessor(
                visFormatResultSet,
                reusablePresentationRow,
                visFormatMetadata.limitDisplayedRows
            )
            rowsProcessor.eachRow(rowProcessor)
        }
    }

    private fun getVisFormatResultSet(): ResultSet {
        var res = sourceResultSet

        // The TOTAL-row predicate is applied as a FilteredResultSet wrapping the current result.
        if (visFormatMetadata.hideTotals) {
            val filteredResultSet = FilteredResultSet(res) { row ->
                row.rowType == RowType.TOTAL
            }
            res = filteredResultSet
        }

        // Each filter wraps the previous result, so when both settings are on the "No" check runs
        // over the output of the totals filter.
        if (visFormatMetadata.hiddenPointsIfNo.isNotEmpty()) {
            val filteredResultSet = FilteredResultSet(res) { row ->
                detectNoInRow(row)
            }
            res = filteredResultSet
        }

        return res
    }

    private fun eachRow(resultSet: ResultSet, rowProcessor: (PresentationRow) -> Unit) {
        // We are using a single presentationRow object, which will be mutable as to not allocate memory per row.
        // We are also using a single presentation CELL object per cell in the row for the same reason.
        val presentationRow = PresentationResultSetRow(
            presentationCells,
            visFormatMetadata,
            rowIndex = 0
        )
        // Only rows produced by the filtered set are counted, so indexes stay consecutive from 0
        // even when rows were filtered out.
        var index = 0L
        resultSet.eachRow { sourceRow ->
            presentationRow.sourceRow = sourceRow
            presentationRow.rowIndex = index++

            rowProcessor(presentationRow)
        }
    }

    private fun detectNoInRow(row: ResultSetRow): Boolean {
        // This map is rebuilt on every call, which means once per row checked.
        val fieldNameToLabel = presentationMetadatas.associate {
            it.fieldMetadata.fieldName to it.columnMetadata.label
        }
        val hiddenPointsBoolean = visFormatMetadata.hiddenPointsIfNo
            .any {
                // Each name in hiddenPointsIfNo must be a known fieldName, or
                // MissingLabelForFieldNameException is thrown.
                val label = fieldNameToLabel[it] ?: throw MissingLabelForFieldNameException(it)
                // The match is exact and case-sensitive: a cell whose string is "No" matches,
                // while "no" or a missing cell does not.
                row[label]?.string == "No"
            }
        return hiddenPointsBoolean
    }
}

/**
 * A seriesLabels entry for the field wins; otherwise showViewNames chooses the full fieldLabel
 * over fieldLabelShort.
 */
internal fun FieldMetadata.getFieldLabel(visFormatMetadata: VisFormatMetadata): String {
    return visFormatMetadata.seriesLabels[fieldName]
        ?: if (visFormatMetadata.showViewNames) {
            fieldLabel
        } else {
            fieldLabelShort
        }
}

internal fun FieldMetadata.getFormattedFieldName(visFormatMetadata: VisFormatMetadata): String {
    // With showViewNames on, the raw fieldName is returned and seriesLabels is ignored, unlike
    // getFieldLabel.
    return if (visFormatMetadata.showViewNames) {
        fieldName
    } else {
        visFormatMetadata.seriesLabels[fieldName] ?: fieldLabelShort
    }
}

/**
 * Each pivot entry (column, value) becomes a presentation cell backed by an in-memory cell that
 * holds the pivot value. Entries for invisible fields are dropped after they are built.
 */
internal fun buildPresentationPivotType(pivotType: ColumnPivotType, fieldMetadataByColumn: Map<String, FieldMetadata>, visFormatMetadata: VisFormatMetadata): PresentationPivotType {
    return when (pivotType) {
        is ColumnPivotType.Unpivoted -> PresentationPivotType.Unpivoted
        is ColumnPivotType.Pivoted -> {
            val pivotCells = pivotType.pivotColumn.map { (column, value) ->
                val fieldMetadata = fieldMetadataByColumn[column] ?: throw ColumnMissingFieldException(column)
                val inMemoryPivotCell = pivotType.columnMetadataByColumn[column]
                    ?.let { columnMetadata ->
                        InMemoryResultSetCell(null, columnMetadata)
                            .apply { this.value = value }
                    } ?: throw ColumnMissingMetadataException(column)

                PresentationResultSetCell(fieldMetadata, fieldMetadataByColumn, visFormatMetadata).apply { sourceCell = inMemoryPivotCell }
            }.filter { it.visible }
            PresentationPivotType.Pivoted(pivotCells)
        }
    }
}
