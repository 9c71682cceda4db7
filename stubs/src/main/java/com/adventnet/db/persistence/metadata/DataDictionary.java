// Stand-in for the host's persistence layer: a named data dictionary and the tables it defines.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class DataDictionary {

    private final String name;
    private final List<TableDefinition> tableDefinitions = new ArrayList<>();

    public DataDictionary(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public List<TableDefinition> getTableDefinitions() { return tableDefinitions; }
    public void addTableDefinition(TableDefinition table) { tableDefinitions.add(table); }
}
