// Stand-in for the host's query library: a DELETE from one table.
package com.adventnet.ds.query;

public class DeleteQueryImpl implements DeleteQuery {

    private final String tableName;
    private Criteria criteria;

    public DeleteQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public void setCriteria(Criteria criteria) { this.criteria = criteria; }
    public String getTableName() { return tableName; }
    public Criteria getCriteria() { return criteria; }
}
