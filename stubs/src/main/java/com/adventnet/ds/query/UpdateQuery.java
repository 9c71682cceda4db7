// Stand-in for the host's query library: an UPDATE of one table.
package com.adventnet.ds.query;

import java.util.Map;

public interface UpdateQuery {
    void setUpdateColumn(String columnName, Object value);
    void setCriteria(Criteria criteria);
    String getTableName();
    Map<String, Object> getUpdateColumns();
    Criteria getCriteria();
}
