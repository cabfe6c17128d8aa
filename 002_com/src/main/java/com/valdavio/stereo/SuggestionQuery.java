/*
 * Immutable request holding a value query string, a column name and an int result limit, exposed
 * only through getters.
 */
package com.valdavio.stereo;

public class SuggestionQuery {

    private final String valueQuery;
    private final String columnName;
    private final int limit;

    public SuggestionQuery(String valueQuery, String columnName, int limit) {
        this.valueQuery = valueQuery;
        this.columnName = columnName;
        this.limit = limit;
    }

    public String getValueQuery() {
        return valueQuery;
    }

    public String getColumnName() {
        return columnName;
    }

    public int getLimit() {
        return limit;
    }
}
