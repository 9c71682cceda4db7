// Stand-in for the host's persistence layer: a table's columns, keys and indexes.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class TableDefinition implements Cloneable {

    private String tableName;
    private boolean template;
    private List<ColumnDefinition> columns = new ArrayList<>();
    private PrimaryKeyDefinition primaryKey;
    private List<ForeignKeyDefinition> foreignKeys = new ArrayList<>();
    private List<UniqueKeyDefinition> uniqueKeys = new ArrayList<>();
    private List<IndexDefinition> indexes = new ArrayList<>();

    public String getTableName() { return tableName; }

    /** Renames the table and the keys that it holds. */
    public void setTableName(String tableName) {
        this.tableName = tableName;
        if (primaryKey != null) {
            primaryKey.setTableName(tableName);
        }
        for (ForeignKeyDefinition fk : foreignKeys) {
            fk.setSlaveTableName(tableName);
        }
    }

    public boolean isTemplate() { return template; }
    public void setTemplate(boolean template) { this.template = template; }

    public void addColumnDefinition(ColumnDefinition column) { columns.add(column); }

    public ColumnDefinition getColumnDefinitionByName(String columnName) { return byName(columns, ColumnDefinition::getColumnName, columnName); }

    public List<String> getColumnNames() {
        List<String> names = new ArrayList<>();
        for (ColumnDefinition column : columns) {
            names.add(column.getColumnName());
        }
        return names;
    }

    public PrimaryKeyDefinition getPrimaryKey() { return primaryKey; }

    public void setPrimaryKey(PrimaryKeyDefinition primaryKey) {
        this.primaryKey = primaryKey;
        primaryKey.setTableName(tableName);
    }

    public List<ForeignKeyDefinition> getForeignKeyList() { return foreignKeys; }
    public void addForeignKey(ForeignKeyDefinition fk) { foreignKeys.add(fk); }

    public List<UniqueKeyDefinition> getUniqueKeys() { return uniqueKeys; }
    public void addUniqueKey(UniqueKeyDefinition uk) { uniqueKeys.add(uk); }
    public UniqueKeyDefinition getUniqueKeyDefinitionByName(String name) { return byName(uniqueKeys, UniqueKeyDefinition::getName, name); }

    public List<IndexDefinition> getIndexes() { return indexes; }
    public void addIndex(IndexDefinition index) { indexes.add(index); }
    public IndexDefinition getIndexDefinitionByName(String name) { return byName(indexes, IndexDefinition::getName, name); }

    public ForeignKeyDefinition getForeignKeyDefinitionByName(String name) { return byName(foreignKeys, ForeignKeyDefinition::getName, name); }

    /** The first item whose name, as nameOf reads it, is the given name; null when none is. */
    private static <T> T byName(List<T> list, Function<T, String> nameOf, String name) {
        for (T item : list) {
            if (nameOf.apply(item).equals(name)) {
                return item;
            }
        }
        return null;
    }

    /** A deep copy: renaming the copy leaves this definition as it is. */
    @Override
    public Object clone() {
        TableDefinition copy = new TableDefinition();
        copy.tableName = tableName;
        copy.template = template;
        for (ColumnDefinition column : columns) {
            copy.columns.add(column.clone());
        }
        copy.primaryKey = primaryKey == null ? null : primaryKey.copy();
        for (ForeignKeyDefinition fk : foreignKeys) {
            copy.foreignKeys.add(fk.copy());
        }
        for (UniqueKeyDefinition uk : uniqueKeys) {
            copy.uniqueKeys.add(uk.copy());
        }
        for (IndexDefinition index : indexes) {
            copy.indexes.add(index.copy());
        }
        return copy;
    }

    @Override
    public String toString() {
        return tableName + (template ? " (template)" : "") + " columns=" + columns + " pk=" + primaryKey + " fks=" + foreignKeys
                + " uks=" + uniqueKeys + " indexes=" + indexes;
    }
}
