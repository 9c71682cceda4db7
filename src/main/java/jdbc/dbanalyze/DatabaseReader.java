/*
 * Reads schema metadata for a chosen set of tables over a JDBC connection and merges it into a
 * case-insensitive map of TableDefinition objects keyed by table name. getTablesDetailsFromDB
 * turns the table names into one quoted IN list and passes it to four private readers in a fixed
 * order: columns, primary keys, foreign keys, then indexes and unique keys. The key and index
 * readers skip rows whose table is not already in the map, and the foreign key reader looks up
 * columns, so they depend on the column reader having run first. PostgreSQL uses
 * INFORMATION_SCHEMA plus pg_catalog; otherwise INFORMATION_SCHEMA plus the sys catalog views.
 */
package jdbc.dbanalyze;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps one connection and one table map for its lifetime; each call to getTablesDetailsFromDB
 * adds to that same map and returns it, so repeated calls accumulate results.
 */
public class DatabaseReader
{
	private Logger logger;
	private Connection connection = null;
	/**
	 * Chooses the query dialect and whether names are compared lowercased.
	 */
	private boolean isPostgresDB = false;
	private Map<String, TableDefinition> tableDetailsFromDB = null;
	
	
	public DatabaseReader(Connection connection, boolean isPostgresDB, Map<String, TableDefinition> tableDetailsFromDB) {
		this.connection = connection;
		this.isPostgresDB = isPostgresDB;
		// A case-insensitive TreeMap lets a name read back from the database, such as "orders" on
		// PostgreSQL, find an entry keyed "Orders". Entries are copied into a new map, so the
		// caller's map gains no keys, but the TableDefinition objects are shared and get changed
		// in place.
		this.tableDetailsFromDB = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		this.tableDetailsFromDB.putAll(tableDetailsFromDB);
		this.logger = Logger.getLogger("DBAnalyzer");
	}

	/**
	 * Returns the internal map, not a copy. An empty set joins to "", which becomes "('')" and
	 * matches no table, so the map comes back unchanged.
	 */
	public Map getTablesDetailsFromDB(Set<String> tablesList) throws Exception
	{
		try
		{
			String tables = StringUtils.join(tablesList.toArray(new String[tablesList.size()]), ","); //Join the table names with comma
			// Quotes inside a name are doubled before wrapping, so {"A","B"} gives "'A','B'" and
			// O'X gives "'O''X'"; the next line adds parentheses, giving "('A','B')", lowercased
			// on PostgreSQL to "('a','b')".
			tables = "'"+tables.replace("'", "''").replaceAll(",", "','")+"'";	// Escape quotes and wrap each table name in single quotes
			//Cast to lowerCase if it is postgres
			tables = (isPostgresDB ? "("+tables.toLowerCase()+")" :"("+tables+")");
			
			//Get Table Definition from Database
			getTableDefinitionFromDB(tables);
			//Get Primary Keys List from Database
			getPKListFromDB(tables);
			//Get Foreign Keys List from Database
			getFKListFromDB(tables);
			//Get Indexes and Unique Keys List from Database
			getIndexesAndUKListFromDB(tables);

			logger.log(Level.FINEST, "Table Details from Database : "+tableDetailsFromDB.values().toString());
		}
		catch (Exception ex)
		{
			// Each reader already wraps its own failure, so the cause chain has two messages
			// before the JDBC error.
			throw new Exception("Exception occured when getting table Details from DB ", ex);
		}
		return tableDetailsFromDB;
	}
	
	/**
	 * Each result row is one column of one table. A table entry is created the first time its name
	 * appears, and each row adds a new ColumnDefinition to it.
	 */
	private void getTableDefinitionFromDB(String tablesList) throws Exception
	{
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			String tableName="";
			String columnName="";
			String dataType="";
			String isNullable="";
			String dataDetails ="";
			int maxLength = 0;
			
			TableDefinition tableDetails = null;
			String query = "SELECT it.TABLE_NAME,ic.COLUMN_NAME,ic.DATA_TYPE,ic.IS_NULLABLE,ic.CHARACTER_MAXIMUM_LENGTH FROM INFORMATION_SCHEMA.TABLES it LEFT JOIN INFORMATION_SCHEMA.COLUMNS ic ON ic.TABLE_NAME = it.TABLE_NAME WHERE it.TABLE_TYPE LIKE '%TABLE%'";
			// On PostgreSQL the names are compared lowercased, to match the lowercased list, and
			// only schemas whose name contains "public" are read; elsewhere names are compared as
			// given.
			query = isPostgresDB ? query+" AND it.TABLE_SCHEMA LIKE '%public%' AND LOWER(it.TABLE_NAME) IN " + tablesList : query+" AND it.TABLE_NAME IN " + tablesList;
			stmt = connection.createStatement();
			rs = stmt.executeQuery(query);
			while(rs.next())
			{
				//Select --> it.TABLE_NAME,ic.COLUMN_NAME,ic.DATA_TYPE,ic.IS_NULLABLE,ic.CHARACTER_MAXIMUM_LENGTH
				tableName = rs.getString(1).trim();
				// The check is on the lowercased name, so "Orders_PIDX" is skipped as well.
				if (tableName.toLowerCase().endsWith("_pidx") ) //No I18N 
				{
					//Skip tables ending with "_pidx"
					continue;
				}
				columnName = rs.getString(2).trim();
				
				
				tableDetails = tableDetailsFromDB.get(tableName);
				if(tableDetails == null)
				{
					tableDetails = new TableDefinition();
					tableDetails.setTableName(tableName);
					tableDetailsFromDB.put(tableName,tableDetails);
				}
				ColumnDefinition columnDetails = new ColumnDefinition();
				columnDetails.setColumnName(columnName);
				
				// Only on PostgreSQL are data type, nullability and length set; otherwise the
				// column carries just its name.
				if(isPostgresDB)
				{
					dataType = rs.getString(3).trim();
					isNullable = rs.getString(4).trim();
					if(dataType != null && !dataType.isEmpty()) //If datatype is present
					{
						// PostgreSQL type names are mapped to shorter names and upper-cased below,
						// e.g. "character varying" becomes "CHAR" and "smallint" becomes
						// "TINYINT". Unlisted types pass through, e.g. "integer" becomes
						// "INTEGER".
						if(dataType.equalsIgnoreCase("citext") || dataType.equalsIgnoreCase("text") || dataType.equalsIgnoreCase("character varying") || dataType.equalsIgnoreCase("USER-DEFINED") || dataType.equalsIgnoreCase("INET")) //No I18N
						{
							dataType="char"; //No I18N
						}
						else if(dataType.equals("bytea")) //No I18N
						{
							dataType = "schar"; //No I18N
						}
						else if(dataType.equals("timestamp without time zone")) //No I18N
						{
							dataType = "timestamp"; //No I18N
						}
						else if(dataType.equals("real")) //No I18N
						{
							dataType = "float"; //No I18N
						}
						else if(dataType.equals("smallint")) //No I18N
						{
							dataType = "tinyint"; //No I18N
						}
						else if(dataType.equals("double precision")) //No I18N
						{
							dataType = "double"; //No I18N
						}
						else if(dataType.equals("numeric")) //No I18N
						{
							dataType = "decimal"; //No I18N
						}
					}
					columnDetails.setDataType(dataType.toUpperCase());
					// The comparison is case-sensitive, so only "YES" makes the column nullable.
					columnDetails.setNullable(isNullable.equals("YES"));
					// CHARACTER_MAXIMUM_LENGTH is null for non-character types, which leaves their
					// max length unset. A non-numeric value would throw NumberFormatException,
					// which the catch below wraps.
					if(rs.getString(5) != null && !rs.getString(5).trim().isEmpty()) //If maxlength is present
					{
						maxLength = Integer.parseInt(rs.getString(5).trim()); //No I18N
						columnDetails.setMaxLength(maxLength);
					}
				}
				
				tableDetails.addColumnDefinition(columnDetails);
			}
			if(isPostgresDB)
			{
				//Read the max length from the check constraints ending with "_c"
				query="SELECT rel.relname, pg_get_expr(con.conbin, con.conrelid) FROM pg_catalog.pg_constraint con INNER JOIN pg_catalog.pg_class rel ON rel.oid = con.conrelid INNER JOIN pg_catalog.pg_namespace nsp ON nsp.oid = connamespace WHERE rel.relname in "+tablesList+" and con.conname like '%_c'"; //No I18N
				// Running a new query on the same Statement makes JDBC close the previous
				// ResultSet.
				rs = stmt.executeQuery(query);
				while(rs.next())
				{
					//Select --> rel.relname, pg_get_expr(con.conbin, con.conrelid)
							
					tableName = rs.getString(1).trim();
					if (tableName.toLowerCase().endsWith("_pidx") ) //No I18N 
					{
						//Skip tables ending with "_pidx"
						continue;
					}
					dataDetails = rs.getString(2).trim();
					// For "(char_length((name)::text) <= 100)", group 1 is "name", group 2 is
					// "text" and group 4 is " 100", giving column name and max length 100. A
					// quoted column gives group 1 "\"Name\"".
					Pattern pattern = Pattern.compile("\\(\\((.*)\\)::(.*)\\)(.*)<=(.*)\\)"); //No I18N
					Matcher match = pattern.matcher(dataDetails);
					// If several matches are found, the last one wins; with none, no column is named.
					columnName = "";
					while(match.find())
					{
						columnName = match.group(1);
						// The text after "<=" is trimmed before parsing, so " 100" becomes 100.
						maxLength = Integer.parseInt(match.group(4).trim()); //No I18N
					}
					tableDetails = tableDetailsFromDB.get(tableName);
					if(tableDetails == null)
					{
						tableDetails = new TableDefinition();
						tableDetails.setTableName(tableName);
						tableDetailsFromDB.put(tableName,tableDetails);
					}
					//get column details
					ColumnDefinition columnDetails = tableDetails.getColumnDefinitionByName(columnName.replaceAll("\"","")); //No I18N
					// Only a column already read by the first query gets the length from the
					// constraint.
					if(columnDetails != null)
					{
						columnDetails.setMaxLength(maxLength);
					}
				}
			}
		}
		catch (Exception ex)
		{
			throw new Exception("Exception occured while getting table list from DB", ex);
		}
		finally
		{
			// Closes the result set before its statement. Close errors are only printed, so they
			// never replace an exception already being thrown.
			try
			{
				if(rs != null)
				{
					rs.close();
				}
				if(stmt != null)
				{
					stmt.close();		
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Builds each table's primary key from one row per key column. If the table already has a
	 * primary key, the columns are appended to it and its name is kept.
	 */
	private void getPKListFromDB(String tablesList) throws Exception
	{
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			System.out.println("Fetching Primary Keys list from database...");
			String tableName = "";
			String columnName = "";
			TableDefinition tableDetails = null;
			stmt = connection.createStatement();
			String query = "";
			String criteria = isPostgresDB ? " AND LOWER(TC.TABLE_NAME) IN " + tablesList : " AND TC.TABLE_NAME IN " + tablesList;
			// Sorting by ORDINAL_POSITION adds the columns of a composite key in key order, e.g.
			// (ORDER_ID, LINE_NO).
			query = "SELECT TC.CONSTRAINT_NAME,CC.COLUMN_NAME,TC.CONSTRAINT_TYPE,TC.TABLE_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS TC INNER JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE CC ON TC.CONSTRAINT_NAME = CC.CONSTRAINT_NAME WHERE TC.CONSTRAINT_TYPE = 'PRIMARY KEY'"+criteria+" ORDER BY ORDINAL_POSITION";
			rs = stmt.executeQuery(query);
			while(rs.next())
			{
				//Select --> TC.CONSTRAINT_NAME,CC.COLUMN_NAME,TC.CONSTRAINT_TYPE,TC.TABLE_NAME
				String key= rs.getString(1).trim();
				columnName = rs.getString(2).trim();
				tableName = rs.getString(4).trim();
				tableDetails = tableDetailsFromDB.get(tableName);
				// Tables not already in the map are ignored.
				if (tableDetails != null)
				{
					PrimaryKeyDefinition primaryKey = tableDetails.getPrimaryKey();
					if (primaryKey == null)
					{
						primaryKey = new PrimaryKeyDefinition();
						primaryKey.setName(key);
					}
					primaryKey.addColumnName(columnName);
					tableDetails.setPrimaryKey(primaryKey);
				}
			}
		}
		catch (Exception ex)
		{
			throw new Exception("Exception occured while getting Primary keys list from DB", ex);
		}
		finally
		{
			try
			{
				if(rs != null)
				{
					rs.close();
				}
				if(stmt != null)
				{
					stmt.close();		
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	
	}

	/**
	 * Builds foreign keys from one row per referencing column. Each column is paired with the
	 * referenced column at the same ordinal position through the second KEY_COLUMN_USAGE join.
	 */
	private void getFKListFromDB(String tablesList) throws Exception
	{
		ResultSet rs = null;
		Statement stmt = null;
		try
		{
			System.out.println("Fetching Foreign Keys list from database...");
			String tableName = "";
			
			TableDefinition tableDetails = null;
			stmt = connection.createStatement();
			String query = "";
			String criteria = isPostgresDB ? " LOWER(KF.TABLE_NAME) IN " + tablesList : " KF.TABLE_NAME IN " + tablesList;
			query = "SELECT RC.CONSTRAINT_NAME FK_Name, KF.TABLE_NAME FK_Table, KF.COLUMN_NAME FK_Column, RC.UNIQUE_CONSTRAINT_NAME PK_Name, KP.TABLE_NAME PK_Table, KP.COLUMN_NAME PK_Column, RC.DELETE_RULE FK_Delete_Rule FROM INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS RC";
			query += " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE KF ON RC.CONSTRAINT_NAME = KF.CONSTRAINT_NAME JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE KP ON RC.UNIQUE_CONSTRAINT_NAME = KP.CONSTRAINT_NAME AND KP.ORDINAL_POSITION = KF.ORDINAL_POSITION WHERE"+criteria+" ORDER BY  KF.TABLE_NAME , KF.ORDINAL_POSITION";
			
			rs = stmt.executeQuery(query);
			while(rs.next())
			{
				//Select --> FK_Name,FK_Table,FK_Column,PK_Table,PK_Column, FK_Delete_Rule
				tableName=rs.getString("FK_Table").trim(); //No I18N
				String key = rs.getString("FK_Name").trim(); //No I18N
				// Lowercasing on PostgreSQL lets every row of a multi-column key find the
				// definition made by its first row.
				key = isPostgresDB ? key.toLowerCase() : key; //No I18N
				String masterTable=rs.getString("PK_Table").trim(); //No I18N
				String slaveColumn=rs.getString("FK_Column").trim(); //No I18N
				String masterColumn=rs.getString("PK_Column").trim(); //No I18N
				String constraints=rs.getString("FK_Delete_Rule").trim(); //No I18N

				// CASCADE gives 1, SET NULL 2, SET DEFAULT 3, and any other rule, such as NO
				// ACTION or RESTRICT, gives 0.
				int constraintValue= constraints.equalsIgnoreCase("CASCADE") ? 1 :((constraints.equalsIgnoreCase("SET NULL"))? 2 : ((constraints.equalsIgnoreCase("SET DEFAULT"))?3 :0)) ; //No I18N
				
				tableDetails = tableDetailsFromDB.get(tableName); //No I18N
				if (tableDetails != null)
				{
					ForeignKeyDefinition foreignKey = tableDetails.getForeignKeyDefinitionByName(key);
					if (foreignKey == null)
					{
						foreignKey = new ForeignKeyDefinition();
						foreignKey.setName(key);
						tableDetails.addForeignKey(foreignKey);
					}
					
					// The master table, slave table and constraint code are set again on each row
					// of the key, with the same values.
					foreignKey.setMasterTableName(masterTable);
					foreignKey.setSlaveTableName(tableName); //No I18N
					foreignKey.setConstraints(constraintValue);
					
					ColumnDefinition slaveColumnDef = tableDetails.getColumnDefinitionByName(slaveColumn); //No I18N
					TableDefinition masterTableDetails = tableDetailsFromDB.get(masterTable);
					ColumnDefinition masterColumnDef = null;
					if (masterTableDetails != null)
					{
						masterColumnDef = masterTableDetails.getColumnDefinitionByName(masterColumn);
					}
					// A column pair is added only when both columns were loaded by the column
					// step. A key that points to a table outside the requested set therefore gets
					// a name and tables but no column pairs.
					if (slaveColumnDef != null && masterColumnDef != null)
					{
						ForeignKeyColumnDefinition columnDef = new ForeignKeyColumnDefinition();
						columnDef.setLocalColumnDefinition(slaveColumnDef);
						columnDef.setReferencedColumnDefinition(masterColumnDef);
						foreignKey.addForeignKeyColumns(columnDef);
					}
				}
			}
		}
		catch (Exception ex)
		{
			throw new Exception("Exception occured while getting Foreign keys list from DB", ex);
		}
		finally
		{
			try
			{
				if(rs != null)
				{
					rs.close();
				}
				if(stmt != null)
				{
					stmt.close();	
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Primary-key indexes are excluded. Unique indexes, including those behind unique constraints,
	 * become UniqueKeyDefinitions, and all others become IndexDefinitions. Each row adds one
	 * column, and rows are sorted only by table and index name.
	 */
	private void getIndexesAndUKListFromDB(String tablesList) throws Exception
	{
		ResultSet rs = null;
		Statement stmt = null;
		try
		{
			System.out.println("Fetching Unique Keys and indexes list from database...");
			String tableName="";
			String columnName="";
			String query = "";
			TableDefinition tableDetails = null;
			stmt = connection.createStatement();
			if(isPostgresDB)
			{
				query = "SELECT Tab.relname AS TableName , pc.relname AS IndexName, at.attname AS ColumnName, Ind.indisunique AS IsUnique FROM pg_index Ind INNER JOIN pg_class pc ON pc.oid  = Ind.indexrelid INNER JOIN pg_namespace ns ON ns.oid = pc.relnamespace"; //No I18N
				// Joining pg_attribute on ANY(indkey) gives one row per indexed column. Only the
				// public schema is read.
				query += " INNER JOIN pg_attribute at ON at.attnum = ANY(Ind.indkey) INNER JOIN pg_class Tab ON Tab.oid = at.attrelid AND Tab.oid = Ind.indrelid WHERE ns.nspname = 'public' AND Ind.indisprimary = 'f' AND LOWER(Tab.relname) IN "+tablesList+" ORDER BY Tab.relname , pc.relname";   //No I18N
			}
			else
			{
				query = "SELECT DISTINCT Tab.name AS TableName, Ind.name AS IndexName, Col.name AS ColumnName, Ind.is_unique AS IsUnique FROM sys.indexes Ind INNER JOIN sys.tables AS Tab ON Tab.object_id = Ind.object_id INNER JOIN sys.index_columns IC ON Ind.object_id = IC.object_id AND Ind.index_id = IC.index_id"; //No I18N
				// DISTINCT folds the repeated rows that the join can produce for one index column.
				query += " INNER JOIN sys.all_columns Col ON Tab.object_id = Col.object_id AND IC.column_id = Col.column_id WHERE Ind.is_primary_key = 0 AND Tab.name IN "+tablesList+" ORDER BY TableName , Ind.name "; //No I18N
			}
			rs = stmt.executeQuery(query);
			while(rs.next())
			{
				//Select --> TableName,IndexName,ColumnName,IsUnique
				tableName=rs.getString("TableName").trim(); //No I18N
				columnName=rs.getString("ColumnName").trim(); //No I18N
				String indexName=rs.getString("IndexName").trim(); //No I18N
				// Lowercasing on PostgreSQL lets later rows of the same index find the definition
				// created by the first row.
				indexName = isPostgresDB ? indexName.toLowerCase() : indexName; //No I18N
				// getBoolean reads both the PostgreSQL boolean and the bit column from
				// sys.indexes.
				boolean isUnique=rs.getBoolean("IsUnique"); //No I18N
				tableDetails = tableDetailsFromDB.get(tableName); //No I18N
				// Rows for tables not already in the map are ignored.
				if (tableDetails != null)
				{
					if (isUnique)
					{
						UniqueKeyDefinition uniqueKey = tableDetails.getUniqueKeyDefinitionByName(indexName);
						if (uniqueKey == null)
						{
							uniqueKey = new UniqueKeyDefinition();
							uniqueKey.setName(indexName);
							tableDetails.addUniqueKey(uniqueKey);
						}
						uniqueKey.addColumn(columnName);
					}
					else
					{
						IndexDefinition indexDef= tableDetails.getIndexDefinitionByName(indexName);
						if(indexDef == null)
						{
							indexDef = new IndexDefinition();
							indexDef.setName(indexName);
							tableDetails.addIndex(indexDef);
						}
						indexDef.addColumn(columnName);
					}
				}
			}
		}
		catch (Exception ex)
		{
			throw new Exception("Exception occured while getting Unique Keys and index list from DB", ex);
		}
		finally
		{
			try
			{
				if(rs != null)
				{
					rs.close();
				}
				if(stmt != null)
				{
					stmt.close();
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	
	}

}
