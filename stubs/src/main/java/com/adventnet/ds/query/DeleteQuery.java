// Stand-in for the host's query library: a DELETE from one table.
package com.adventnet.ds.query;

public interface DeleteQuery {
    void setCriteria(Criteria criteria);
    String getTableName();
    Criteria getCriteria();
}
