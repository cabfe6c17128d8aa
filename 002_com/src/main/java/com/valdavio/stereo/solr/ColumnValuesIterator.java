/*
 * Iterator over single column values, each tagged with its header name; implementations may
 * override getWarnings to report problems that do not stop iteration, which by default is an empty
 * list.
 */
package com.valdavio.stereo.solr;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public interface ColumnValuesIterator extends Iterator<ColumnValuesIterator.ColumnValue> {
    public static class ColumnValue {
        public final String headerName;
        public final String value;

        public ColumnValue(final String headerName, final String value) {
            this.headerName = headerName;
            this.value = value;
        }
    }

    default List<String> getWarnings() {
        return Collections.emptyList();
    };
}
