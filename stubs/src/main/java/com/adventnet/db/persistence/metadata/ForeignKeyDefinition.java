// Stand-in for the host's persistence layer: a table's foreign key.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

public class ForeignKeyDefinition {

    /** Delete-rule names by code: 1 CASCADE, 2 SET NULL, 3 SET DEFAULT, 0 any other rule. */
    private static final String[] DELETE_RULES = {"ON-DELETE-RESTRICT", "ON-DELETE-CASCADE", "ON-DELETE-SET-NULL", "ON-DELETE-SET-DEFAULT"};

    private String name;
    private String description;
    private String masterTableName;
    private String slaveTableName;
    private int constraints;
    private List<ForeignKeyColumnDefinition> foreignKeyColumns = new ArrayList<>();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public String getMasterTableName() { return masterTableName; }
    public void setMasterTableName(String masterTableName) { this.masterTableName = masterTableName; }
    public String getSlaveTableName() { return slaveTableName; }
    public void setSlaveTableName(String slaveTableName) { this.slaveTableName = slaveTableName; }
    public void setConstraints(int constraints) { this.constraints = constraints; }
    public String getConstraintsAsString() { return DELETE_RULES[constraints]; }
    public List<ForeignKeyColumnDefinition> getForeignKeyColumns() { return foreignKeyColumns; }
    public void addForeignKeyColumns(ForeignKeyColumnDefinition column) { foreignKeyColumns.add(column); }

    public List<String> getFkColumns() { return columnNames(ForeignKeyColumnDefinition::getLocalColumnDefinition); }
    public List<String> getFkRefColumns() { return columnNames(ForeignKeyColumnDefinition::getReferencedColumnDefinition); }

    /** The names of the columns on one side of the key, in the key's order. */
    private List<String> columnNames(Function<ForeignKeyColumnDefinition, ColumnDefinition> side) {
        List<String> names = new ArrayList<>();
        for (ForeignKeyColumnDefinition column : foreignKeyColumns) {
            names.add(side.apply(column).getColumnName());
        }
        return names;
    }

    ForeignKeyDefinition copy() {
        ForeignKeyDefinition fk = new ForeignKeyDefinition();
        fk.name = name;
        fk.description = description;
        fk.masterTableName = masterTableName;
        fk.slaveTableName = slaveTableName;
        fk.constraints = constraints;
        fk.foreignKeyColumns.addAll(foreignKeyColumns);
        return fk;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ForeignKeyDefinition)) {
            return false;
        }
        ForeignKeyDefinition f = (ForeignKeyDefinition) o;
        return Objects.equals(name, f.name) && Objects.equals(description, f.description) && constraints == f.constraints
                && Objects.equals(masterTableName, f.masterTableName) && Objects.equals(slaveTableName, f.slaveTableName)
                && foreignKeyColumns.equals(f.foreignKeyColumns);
    }

    @Override
    public int hashCode() { return Objects.hash(name, masterTableName, slaveTableName, constraints, foreignKeyColumns); }

    @Override
    public String toString() {
        return name + " " + slaveTableName + foreignKeyColumns + " -> " + masterTableName + " " + getConstraintsAsString();
    }
}
