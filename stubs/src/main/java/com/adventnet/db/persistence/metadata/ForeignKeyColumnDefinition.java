// Stand-in for the host's persistence layer: one local/referenced column pair of a foreign key.
package com.adventnet.db.persistence.metadata;

import java.util.Objects;

public class ForeignKeyColumnDefinition {

    private ColumnDefinition localColumnDefinition;
    private ColumnDefinition referencedColumnDefinition;

    public ColumnDefinition getLocalColumnDefinition() { return localColumnDefinition; }
    public void setLocalColumnDefinition(ColumnDefinition column) { this.localColumnDefinition = column; }
    public ColumnDefinition getReferencedColumnDefinition() { return referencedColumnDefinition; }
    public void setReferencedColumnDefinition(ColumnDefinition column) { this.referencedColumnDefinition = column; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ForeignKeyColumnDefinition)) {
            return false;
        }
        ForeignKeyColumnDefinition f = (ForeignKeyColumnDefinition) o;
        return Objects.equals(localColumnDefinition, f.localColumnDefinition)
                && Objects.equals(referencedColumnDefinition, f.referencedColumnDefinition);
    }

    @Override
    public int hashCode() { return Objects.hash(localColumnDefinition, referencedColumnDefinition); }

    @Override
    public String toString() {
        return localColumnDefinition.getColumnName() + "->" + referencedColumnDefinition.getColumnName();
    }
}
