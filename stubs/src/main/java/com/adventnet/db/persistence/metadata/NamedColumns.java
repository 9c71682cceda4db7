// Stand-in for the host's persistence layer: what a unique key and an index share, a name and its columns.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public abstract class NamedColumns {

    private String name;
    private final List<String> columns = new ArrayList<>();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public List<String> getColumns() { return columns; }
    public void addColumn(String column) { columns.add(column); }

    <T extends NamedColumns> T copyInto(T copy) {
        copy.setName(name);
        copy.getColumns().addAll(columns);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && Objects.equals(name, ((NamedColumns) o).name) && columns.equals(((NamedColumns) o).columns);
    }

    @Override
    public int hashCode() { return Objects.hash(name, columns); }

    @Override
    public String toString() { return name + columns; }
}
