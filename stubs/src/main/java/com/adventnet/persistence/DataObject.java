// Stand-in for the host's persistence layer: the rows of one or more tables.
package com.adventnet.persistence;

import com.adventnet.ds.query.SortColumn;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class DataObject {

    private final List<Row> rows = new ArrayList<>();

    public void addRow(Row row) { rows.add(row); }

    List<Row> getAllRows() { return rows; }

    public Iterator<Row> getRows(String tableName) {
        List<Row> list = new ArrayList<>();
        for (Row row : rows) {
            if (row.getTableName().equalsIgnoreCase(tableName)) {
                list.add(row);
            }
        }
        return list.iterator();
    }

    /** The first row of the table, or null when it has none. */
    public Row getFirstRow(String tableName) {
        Iterator<Row> it = getRows(tableName);
        return it.hasNext() ? it.next() : null;
    }

    /** Sorts the table's rows; values that read as numbers compare as numbers, so 2 comes before 10. */
    public void sortRows(String tableName, SortColumn[] sortColumns) {
        Comparator<Row> order = (a, b) -> 0;
        for (SortColumn sort : sortColumns) {
            String column = sort.getColumn().getColumnName();
            Comparator<Row> by = (a, b) -> compare(a.get(column), b.get(column));
            order = order.thenComparing(sort.isAscending() ? by : by.reversed());
        }
        List<Row> sorted = new ArrayList<>();
        getRows(tableName).forEachRemaining(sorted::add);
        sorted.sort(order);
        int next = 0;
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getTableName().equalsIgnoreCase(tableName)) {
                rows.set(i, sorted.get(next++));
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        try {
            return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
        } catch (NumberFormatException e) {
            return ((Comparable) a).compareTo(b);
        }
    }

    @Override
    public String toString() { return rows.toString(); }
}
