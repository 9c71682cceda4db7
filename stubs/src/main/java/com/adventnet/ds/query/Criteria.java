// Stand-in for the host's query library: a condition on a column, or two conditions joined by AND or OR.
// and/or nest as written: a.or(b).or(c).and(d) is ((a OR b) OR c) AND d.
package com.adventnet.ds.query;

import java.util.List;
import java.util.function.BiFunction;

public class Criteria {

    private final Column column;
    private final Object value;
    private final int comparator;
    private final Criteria left;
    private final Criteria right;
    private final String operator;

    public Criteria(Column column, Object value, int comparator) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.left = null;
        this.right = null;
        this.operator = null;
    }

    private Criteria(Criteria left, String operator, Criteria right) {
        this.column = null;
        this.value = null;
        this.comparator = -1;
        this.left = left;
        this.right = right;
        this.operator = operator;
    }

    public Criteria and(Criteria other) {
        return new Criteria(this, "AND", other);
    }

    public Criteria or(Criteria other) {
        return new Criteria(this, "OR", other);
    }

    /**
     * The condition as SQL with a ? for each value; the values, each passed through convert with its
     * column, are appended to params in order.
     */
    public String toSql(BiFunction<Column, Object, Object> convert, List<Object> params) {
        if (operator != null) {
            return "(" + left.toSql(convert, params) + " " + operator + " " + right.toSql(convert, params) + ")";
        }
        String name = column.getColumnName();
        if (comparator == QueryConstants.IN) {
            StringBuilder sql = new StringBuilder(name).append(" IN (");
            Object[] values = (Object[]) value;
            for (int i = 0; i < values.length; i++) {
                sql.append(i == 0 ? "?" : ", ?");
                params.add(convert.apply(column, values[i]));
            }
            return sql.append(")").toString();
        }
        if (value == null) {
            return name + (comparator == QueryConstants.NOT_EQUAL ? " IS NOT NULL" : " IS NULL");
        }
        params.add(convert.apply(column, value));
        return name + (comparator == QueryConstants.NOT_EQUAL ? " <> ?" : " = ?");
    }

    @Override
    public String toString() {
        if (operator != null) {
            return "(" + left + " " + operator + " " + right + ")";
        }
        String op = comparator == QueryConstants.IN ? " IN " : comparator == QueryConstants.NOT_EQUAL ? " <> " : " = ";
        return "(" + column + op + (value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value) + ")";
    }
}
