/*
 * Supplies a ColumnValuesIterator of column values from some data source.
 */
package com.valdavio.stereo;

import com.valdavio.stereo.solr.ColumnValuesIterator;

public interface DataProvider {

    ColumnValuesIterator getColumnValuesIterator();
}
