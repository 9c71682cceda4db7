// Stand-in for the host's persistence layer: a table's index.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class IndexDefinition {

    private String name;
    private List<String> columns = new ArrayList<>();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public List<String> getColumns() { return columns; }
    public void addColumn(String column) { columns.add(column); }

    IndexDefinition copy() {
        IndexDefinition index = new IndexDefinition();
        index.name = name;
        index.columns.addAll(columns);
        return index;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IndexDefinition && Objects.equals(name, ((IndexDefinition) o).name)
                && columns.equals(((IndexDefinition) o).columns);
    }

    @Override
    public int hashCode() { return Objects.hash(name, columns); }

    @Override
    public String toString() { return name + columns; }
}
