/*
 * Immutable value pairing a suggested column value with its column name and a numeric weight;
 * @ConstructorProperties lets bean-aware tools such as Jackson build it from those three named
 * properties.
 */
package com.valdavio.stereo;

import java.beans.ConstructorProperties;

public class Suggestion {
    private final String columnName;
    private final String columnValue;
    private final long weight;

    @ConstructorProperties({"columnName", "columnValue", "weight"})
    public Suggestion(
            final String columnName,
            final String columnValue,
            final long weight
    ) {
        this.columnName = columnName;
        this.columnValue = columnValue;
        this.weight = weight;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getColumnValue() {
        return columnValue;
    }

    public long getWeight() {
        return weight;
    }
}
