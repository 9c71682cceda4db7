// Stand-in for the host's persistence layer: a table's unique key.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class UniqueKeyDefinition {

    private String name;
    private List<String> columns = new ArrayList<>();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public List<String> getColumns() { return columns; }
    public void addColumn(String column) { columns.add(column); }

    UniqueKeyDefinition copy() {
        UniqueKeyDefinition uk = new UniqueKeyDefinition();
        uk.name = name;
        uk.columns.addAll(columns);
        return uk;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UniqueKeyDefinition && Objects.equals(name, ((UniqueKeyDefinition) o).name)
                && columns.equals(((UniqueKeyDefinition) o).columns);
    }

    @Override
    public int hashCode() { return Objects.hash(name, columns); }

    @Override
    public String toString() { return name + columns; }
}
