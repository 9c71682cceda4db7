// Stand-in for the host's persistence layer: one row of a table; its values are found by column name whatever its case.
package com.adventnet.persistence;

import java.util.Map;
import java.util.TreeMap;

public class Row {

    private final String tableName;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() { return tableName; }
    public void set(String columnName, Object value) { values.put(columnName, value); }
    public Object get(String columnName) { return values.get(columnName); }
    public Map<String, Object> getValues() { return values; }

    @Override
    public String toString() { return tableName + values; }
}
