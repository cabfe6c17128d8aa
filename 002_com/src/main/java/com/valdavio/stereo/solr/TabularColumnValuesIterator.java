/*
 * Flattens rows of strings into (column name, cell) values, row by row and then column by column,
 * and stops after maxValues values; next() moves to the following row as soon as a row's last cell
 * is read.
 */
package com.valdavio.stereo.solr;

import java.util.Iterator;
import java.util.List;

public class TabularColumnValuesIterator implements ColumnValuesIterator {
  private final Iterator<String[]> rowsIterator;
  private String[] currentRow;
  private final List<String> columnNames;
  private int currentColumnIdx = 0;
  private long valuesProcessed = 0;
  private final long maxValues;

  public TabularColumnValuesIterator(Iterator<String[]> rowsIterator, List<String> columnNames, long maxValues) {
    this.rowsIterator = rowsIterator;
    currentRow = rowsIterator.hasNext() ? rowsIterator.next() : null;
    this.columnNames = columnNames;
    this.maxValues = maxValues;
    // Only the first row, read eagerly above, is checked against the number of column names.
    if (currentRow != null && this.columnNames.size() != currentRow.length) {
      throw new RuntimeException("columnNames must be the same length as the rows returned by rowsIterator");
    }
  }

  public TabularColumnValuesIterator(Iterator<String[]> rowsIterator, List<String> columnNames) {
    this(rowsIterator, columnNames, Long.MAX_VALUE);
  }

  @Override
  public boolean hasNext() {
    // For example, 2 rows of 3 columns with maxValues 4 yield the first row's three cells and the
    // second row's first cell, then stop.
    if (valuesProcessed >= maxValues) {
      return false;
    }
    // currentRow becomes null once the last cell has been read, which ends iteration.
    return currentRow != null && (currentColumnIdx < currentRow.length || rowsIterator.hasNext());
  }

  @Override
  public ColumnValue next() {
    // Expects hasNext() to be true; nothing here checks the bounds.
    String columnName = columnNames.get(currentColumnIdx);
    String columnValue = currentRow[currentColumnIdx++];

    // advance to next row when necessary
    if (currentColumnIdx >= currentRow.length) {
      currentRow = rowsIterator.hasNext() ? rowsIterator.next() : null;
      currentColumnIdx = 0;
    }
    valuesProcessed++;
    return new ColumnValue(columnName, columnValue);
  }
}
