// Stand-in for the host's query library: a SELECT on one table.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {
    void addSelectColumn(Column column);
    void addSortColumn(SortColumn sortColumn);
    void setCriteria(Criteria criteria);
    String getTableName();
    List<Column> getSelectColumns();
    List<SortColumn> getSortColumns();
    Criteria getCriteria();
}
