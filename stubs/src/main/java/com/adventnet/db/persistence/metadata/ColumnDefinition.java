// Stand-in for the host's persistence layer: a column of a table definition.
package com.adventnet.db.persistence.metadata;

import java.util.Objects;

public class ColumnDefinition implements Cloneable {

    private String columnName;
    private String dataType;
    private int maxLength = -1;
    private boolean nullable = true;

    public String getColumnName() { return columnName; }
    public void setColumnName(String columnName) { this.columnName = columnName; }
    public String getDataType() { return dataType; }
    public void setDataType(String dataType) { this.dataType = dataType; }
    public int getMaxLength() { return maxLength; }
    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }
    public boolean isNullable() { return nullable; }
    public void setNullable(boolean nullable) { this.nullable = nullable; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ColumnDefinition)) {
            return false;
        }
        ColumnDefinition c = (ColumnDefinition) o;
        return Objects.equals(columnName, c.columnName) && Objects.equals(dataType, c.dataType)
                && maxLength == c.maxLength && nullable == c.nullable;
    }

    @Override
    public int hashCode() { return Objects.hash(columnName, dataType, maxLength, nullable); }

    @Override
    public ColumnDefinition clone() {
        try {
            return (ColumnDefinition) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return columnName + " " + dataType + (maxLength == -1 ? "" : "(" + maxLength + ")") + (nullable ? "" : " NOT NULL");
    }
}
