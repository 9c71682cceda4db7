// Stand-in for the host's query library: a SELECT on one table.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {

    private final String tableName;
    private final List<Column> selectColumns = new ArrayList<>();
    private final List<SortColumn> sortColumns = new ArrayList<>();
    private Criteria criteria;

    public SelectQueryImpl(Table table) {
        this.tableName = table.getTableName();
    }

    public void addSelectColumn(Column column) { selectColumns.add(column); }
    public void addSortColumn(SortColumn sortColumn) { sortColumns.add(sortColumn); }
    public void setCriteria(Criteria criteria) { this.criteria = criteria; }
    public String getTableName() { return tableName; }
    public List<Column> getSelectColumns() { return selectColumns; }
    public List<SortColumn> getSortColumns() { return sortColumns; }
    public Criteria getCriteria() { return criteria; }
}
