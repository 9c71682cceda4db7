// Stand-in for the host's persistence layer: a table's primary key.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PrimaryKeyDefinition {

    private String name;
    private String tableName;
    private List<String> columnList = new ArrayList<>();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getTableName() { return tableName; }
    public void setTableName(String tableName) { this.tableName = tableName; }
    public List<String> getColumnList() { return columnList; }
    public void addColumnName(String columnName) { columnList.add(columnName); }

    PrimaryKeyDefinition copy() {
        PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
        pk.name = name;
        pk.tableName = tableName;
        pk.columnList.addAll(columnList);
        return pk;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PrimaryKeyDefinition)) {
            return false;
        }
        PrimaryKeyDefinition p = (PrimaryKeyDefinition) o;
        return Objects.equals(name, p.name) && Objects.equals(tableName, p.tableName) && columnList.equals(p.columnList);
    }

    @Override
    public int hashCode() { return Objects.hash(name, tableName, columnList); }

    @Override
    public String toString() { return name + columnList; }
}
