// Stand-in for the host's persistence layer: turns the queries into SQL and runs them through JDBC on the
// database that PersistenceInitializer names, values always as parameters. A value is converted to the
// type that the table details (MetaDataUtil) give its column, so "1" serves for an INTEGER column.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UpdateQuery;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class DataAccess {

    private static Connection connection;

    private DataAccess() {
    }

    static synchronized void reset() {
        connection = null;
    }

    private static synchronized Connection getConnection() throws SQLException {
        if (connection == null || !connection.isValid(5)) {
            Properties props = PersistenceInitializer.getDBProps();
            if (props == null) {
                throw new SQLException("The persistence layer is not initialized");
            }
            connection = DriverManager.getConnection(props.getProperty("url"), props.getProperty("userName"), props.getProperty("password"));
        }
        return connection;
    }

    public static DataObject constructDataObject() {
        return new DataObject();
    }

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return select(tableName, "*", criteria, Collections.emptyList());
    }

    public static DataObject get(SelectQuery query) throws DataAccessException {
        StringBuilder columns = new StringBuilder();
        for (Column column : query.getSelectColumns()) {
            if (column.getColumnName().equals("*")) {
                columns.setLength(0);
                columns.append('*');
                break;
            }
            columns.append(columns.length() == 0 ? "" : ", ").append(column.getColumnName());
        }
        return select(query.getTableName(), columns.length() == 0 ? "*" : columns.toString(), query.getCriteria(), query.getSortColumns());
    }

    private static DataObject select(String tableName, String columns, Criteria criteria, List<SortColumn> sortColumns) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT ").append(columns).append(" FROM ").append(tableName).append(where(criteria, params));
        for (int i = 0; i < sortColumns.size(); i++) {
            sql.append(i == 0 ? " ORDER BY " : ", ").append(sortColumns.get(i).getColumn().getColumnName())
               .append(sortColumns.get(i).isAscending() ? " ASC" : " DESC");
        }
        try (PreparedStatement ps = prepare(sql.toString(), params, false); ResultSet rs = ps.executeQuery()) {
            DataObject dataObject = new DataObject();
            while (rs.next()) {
                dataObject.addRow(read(rs, new Row(tableName)));
            }
            return dataObject;
        } catch (SQLException e) {
            throw new DataAccessException("Select failed: " + sql, e);
        }
    }

    /** Inserts each row; afterwards each row holds the values that the database generated for it. */
    public static void add(DataObject dataObject) throws DataAccessException {
        for (Row row : dataObject.getAllRows()) {
            List<Object> params = new ArrayList<>();
            StringBuilder names = new StringBuilder();
            StringBuilder marks = new StringBuilder();
            for (Map.Entry<String, Object> value : row.getValues().entrySet()) {
                names.append(names.length() == 0 ? "" : ", ").append(value.getKey());
                marks.append(marks.length() == 0 ? "?" : ", ?");
                params.add(convert(row.getTableName(), value.getKey(), value.getValue()));
            }
            String sql = "INSERT INTO " + row.getTableName() + " (" + names + ") VALUES (" + marks + ")";
            try (PreparedStatement ps = prepare(sql, params, true)) {
                ps.executeUpdate();
                try (ResultSet rs = ps.getGeneratedKeys()) {
                    if (rs.next()) {
                        read(rs, row);
                    }
                }
            } catch (SQLException e) {
                throw new DataAccessException("Insert failed: " + sql, e);
            }
        }
    }

    public static void update(UpdateQuery query) throws DataAccessException {
        update(Collections.singletonList(query));
    }

    public static void update(List<UpdateQuery> queries) throws DataAccessException {
        for (UpdateQuery query : queries) {
            List<Object> params = new ArrayList<>();
            StringBuilder sql = new StringBuilder("UPDATE ").append(query.getTableName()).append(" SET ");
            String separator = "";
            for (Map.Entry<String, Object> value : query.getUpdateColumns().entrySet()) {
                sql.append(separator).append(value.getKey()).append(" = ?");
                params.add(convert(query.getTableName(), value.getKey(), value.getValue()));
                separator = ", ";
            }
            sql.append(where(query.getCriteria(), params));
            execute(sql.toString(), params);
        }
    }

    public static void delete(DeleteQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        execute("DELETE FROM " + query.getTableName() + where(query.getCriteria(), params), params);
    }

    private static void execute(String sql, List<Object> params) throws DataAccessException {
        try (PreparedStatement ps = prepare(sql, params, false)) {
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new DataAccessException("Statement failed: " + sql, e);
        }
    }

    private static String where(Criteria criteria, List<Object> params) {
        return criteria == null ? "" : " WHERE " + criteria.toSql((column, value) -> convert(column.getTableAlias(), column.getColumnName(), value), params);
    }

    private static PreparedStatement prepare(String sql, List<Object> params, boolean returnKeys) throws SQLException {
        PreparedStatement ps = returnKeys ? getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : getConnection().prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
        return ps;
    }

    private static Row read(ResultSet rs, Row row) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            row.set(meta.getColumnLabel(i), rs.getObject(i));
        }
        return row;
    }

    /** Converts a value to the type of its column in the table details; a column they don't know keeps the value. */
    private static Object convert(String tableName, String columnName, Object value) {
        TableDefinition table = MetaDataUtil.getTableDefinitionByName(tableName);
        ColumnDefinition column = null;
        if (table != null) {
            for (String name : table.getColumnNames()) {
                if (name.equalsIgnoreCase(columnName)) {
                    column = table.getColumnDefinitionByName(name);
                }
            }
        }
        if (column == null || value == null) {
            return value;
        }
        String text = value.toString().trim();
        switch (column.getDataType().toUpperCase()) {
            case "BIGINT":
                return Long.valueOf(text);
            case "INTEGER":
            case "SMALLINT":
            case "TINYINT":
                return Integer.valueOf(text);
            case "BOOLEAN":
                return Boolean.valueOf(text);
            case "FLOAT":
            case "REAL":
            case "DOUBLE":
                return Double.valueOf(text);
            case "DECIMAL":
                return new BigDecimal(text);
            case "TIMESTAMP":
            case "DATETIME":
                return value instanceof Number ? new Timestamp(((Number) value).longValue()) : value;
            case "CHAR":
            case "NCHAR":
                return value.toString();
            default:
                return value;
        }
    }
}
