/*
 * Holds the issue codes that key each table's diff map. DBAnalyzerUtil.updateTableStatus compares
 * map keys against them with equals and appends them to the REMARKS text, so changing a value
 * changes both which status column an entry reaches and what stored remarks mean.
 */
package jdbc.dbanalyze;

/**
 * String codes for the issues recorded per table in the analyzer's diff maps, used as keys and
 * written into status remarks. The a, b and c suffixes name the pair compared: DD with TD, DD with
 * DB, and TD with DB.
 */
public final class DBAnalyzerConstants {

	/**
	 * The private constructor keeps the class from being instantiated; it is used only for its
	 * static codes.
	 */
	private DBAnalyzerConstants(){}

	/**
	 * Codes 1 to 4 mark a table as missing or stale; updateTableStatus records only the code in
	 * the remarks and then forces every other status column of that table to 2.
	 */
	public static final String TABLE_MISSING_IN_TD="1";
	public static final String TABLE_MISSING_IN_DB="2";
	public static final String STALE_TABLE_ENTRY_TD="3";
	public static final String STALE_TABLE_ENTRY_DB="4";
	/**
	 * The corruption codes set TABLEANALYSISSTATUS like codes 1 to 4 but leave the other columns
	 * with their own results.
	 */
	public static final String PGSQL_CORRUPTION="5a";
	public static final String MSSQL_CORRUPTION="5b";
	/**
	 * Every code from 6a to 9c feeds the single COLUMNSTATUS column, so the kind of column problem
	 * survives only in the remarks text.
	 */
	public static final String COLUMN_MISSING_IN_TD="6a";
	public static final String COLUMN_MISSING_IN_DB="6b";
	public static final String COLUMN_MISSING_IN_TD_DB="6c";
	public static final String EXCESS_COLUMN_IN_TD="7a";
	public static final String EXCESS_COLUMN_IN_DB="7b";
	public static final String EXCESS_COLUMN_IN_TD_DB="7c";
	public static final String COLUMN_SIZE_MISMATCH_IN_TD="8a";
	public static final String COLUMN_SIZE_MISMATCH_IN_DB="8b";
	public static final String COLUMN_SIZE_MISMATCH_IN_TD_DB="8c";
	public static final String COLUMN_DATA_TYPE_MISMATCH_IN_TD="9a";
	public static final String COLUMN_DATA_TYPE_MISMATCH_IN_DB="9b";
	public static final String COLUMN_DATA_TYPE_MISMATCH_IN_TD_DB="9c";
	/**
	 * Codes 10 to 12 feed PRIMARYKEYSTATUS, 13 to 15 FOREIGNKEYSTATUS, 16 to 18 UNIQUEKEYSTATUS
	 * and 19 INDEXSTATUS.
	 */
	public static final String PRIMARY_KEY_MISSING_IN_TD="10a";
	public static final String PRIMARY_KEY_MISSING_IN_DB="10b";
	public static final String PRIMARY_KEY_MISSING_IN_TD_DB="10c";
	public static final String PRIMARY_KEY_EXCESS_IN_TD="11a";
	public static final String PRIMARY_KEY_EXCESS_IN_DB="11b";
	public static final String PRIMARY_KEY_EXCESS_IN_TD_DB="11c";
	public static final String PRIMARY_KEY_NAME_MISMATCH_IN_TD="12a";
	public static final String PRIMARY_KEY_NAME_MISMATCH_IN_DB="12b";
	public static final String PRIMARY_KEY_NAME_MISMATCH_IN_TD_DB="12c";
	public static final String FOREIGN_KEY_MISSING_IN_TD="13a";
	public static final String FOREIGN_KEY_MISSING_IN_DB="13b";
	public static final String FOREIGN_KEY_MISSING_IN_TD_DB="13c";
	public static final String FOREIGN_KEY_EXCESS_IN_TD="14a";
	public static final String FOREIGN_KEY_EXCESS_IN_DB="14b";
	public static final String FOREIGN_KEY_EXCESS_IN_TD_DB="14c";
	public static final String FOREIGN_KEY_NAME_MISMATCH_IN_TD="15a";
	public static final String FOREIGN_KEY_NAME_MISMATCH_IN_DB="15b";
	public static final String FOREIGN_KEY_NAME_MISMATCH_IN_TD_DB="15c";
	public static final String UNIQUE_KEY_MISSING_IN_TD="16a";
	public static final String UNIQUE_KEY_MISSING_IN_DB="16b";
	public static final String UNIQUE_KEY_MISSING_IN_TD_DB="16c";
	public static final String UNIQUE_KEY_EXCESS_IN_TD="17a";
	public static final String UNIQUE_KEY_EXCESS_IN_DB="17b";
	public static final String UNIQUE_KEY_EXCESS_IN_TD_DB="17c";
	public static final String UNIQUE_KEY_NAME_MISMATCH_IN_TD="18a";
	public static final String UNIQUE_KEY_NAME_MISMATCH_IN_DB="18b";
	public static final String UNIQUE_KEY_NAME_MISMATCH_IN_TD_DB="18c";
	public static final String INDEX_MISSING_IN_TD="19a";
	public static final String INDEX_MISSING_IN_DB="19b";
	public static final String INDEX_MISSING_IN_TD_DB="19c";
        /**
         * Duplicate and orphaned rows carry no pair suffix; together with a table analysis issue
         * they are the only results getDBAnalyzerProbeStatus counts.
         */
        public static final String DUPLICATE_ROW ="20";
        public static final String ORPHANED_ROW ="21";
}
