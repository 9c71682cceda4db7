/*
 * Compares table structures from three sources, kept in the DD, TD and DB maps, and records each
 * difference per table in a shared result map. startAnalysis makes three passes. It compares DD
 * with TD, then DD with DB, then TD with DB for only the tables that differed in the first pass.
 * For every table it points the diffMap field at that table's result map and calls doTableAnalyze.
 * doTableAnalyze checks columns, foreign keys, unique keys, primary keys and indexes, optionally
 * looks for duplicate and orphaned rows over JDBC, and probes the table with a count query. The
 * flags isTableDetails and isTDvsDB carry the current pass into every helper; they decide which
 * result keys are written and whether names are lower-cased for Postgres.
 */
package jdbc.dbanalyze;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.postgresql.util.PSQLException;

class TDDiffFetcher
{

    /**
     * True only during the first pass. It selects the _IN_TD result keys, turns off Postgres
     * lower-casing of names, and stops doTableAnalyze from writing its own "skipped" markers.
     */
    private boolean isTableDetails = true;
    /**
     * Set before the third pass. It overrides key selection so that every finding is stored under
     * an _IN_TD_DB key.
     */
    private boolean isTDvsDB = false;
    /**
     * Refreshed from the properties at the start of startAnalysis. Together with isPostgresDB it
     * gates the duplicate and orphaned row queries.
     */
    private boolean doRowAnalysis = true;
    /**
     * Shared JDBC connection for every query here. Each query opens and closes its own Statement,
     * but the connection itself is never closed in this class.
     */
    private Connection connection = null;
    private Properties dbAnalyzerProps = null;

    /**
     * These three initial maps are replaced by the caller's maps in the constructor. Table lookups
     * therefore follow whatever key ordering the caller's maps use, not necessarily this
     * case-insensitive one.
     */
    private Map<String, TableDefinition> tableDefinitionFromDD = new TreeMap<String, TableDefinition>(String.CASE_INSENSITIVE_ORDER);
    private Map<String, TableDefinition> tableDefinitionFromTD = new TreeMap<String, TableDefinition>(String.CASE_INSENSITIVE_ORDER);
    private Map<String, TableDefinition> tableDefinitionFromDB = new TreeMap<String, TableDefinition>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Table name to that table's result map. It is the caller's own map, so every finding written
     * here is visible to the caller.
     */
    private Map<String, Map<String, Object>> tableDiffMap = new TreeMap<String, Map<String, Object>>();
    /**
     * Time each table was first visited; an entry is only added when none exists, so an earlier
     * time from the caller is kept.
     */
    private Map<String, Timestamp> startTimeMap = new HashMap<String, Timestamp>();
    /**
     * Result map of the table currently being analysed. startAnalysis assigns it before each
     * doTableAnalyze call, and doTableAnalyze and its helpers write into it, so they are only
     * meaningful after that assignment.
     */
    private Map<String, Object> diffMap = new TreeMap<String, Object>();

    /**
     * Tables whose structure is never analysed. They still get an entry in tableDiffMap and a
     * start time.
     */
    private Set<String> templateTablesSet = new HashSet<String>();
    /**
     * Filled by init from a text file. Orphaned rows found in these tables are deleted rather than
     * counted.
     */
    private Set<String> orphanedRowTablesSet = new HashSet<String>();

    boolean isPostgresDB = false;
    DBAnalyzerUtil dbUtil = null;
    Logger logger = Logger.getLogger("DBAnalyzer");
    /**
     * Only the keys are consulted. A table whose name is a key gets its primary key and index
     * checks replaced by "skipped" markers.
     */
    Map<String, String> dynamicTablesMap = new TreeMap<String, String>();

    /**
     * Stores the caller's maps and set by reference, then reads the orphan table list. Analysis
     * only runs when startAnalysis is called.
     */
    public TDDiffFetcher(boolean isPostgresDB, Connection connection, DBAnalyzerUtil dbUtil, Map<String, TableDefinition> tableDefinitionFromDD, Map<String, TableDefinition> tableDefinitionFromTD, Map<String, TableDefinition> tableDefinitionFromDB, Properties dbAnalyzerProps, Map<String, String> dynamicTablesMap, Map<String, Map<String, Object>> tableDiffMap, Map<String, Timestamp> startTimeMap, Set<String> templateTablesSet)
    {
        this.isPostgresDB = isPostgresDB;
        this.connection = connection;
        this.dbUtil = dbUtil;
        this.tableDefinitionFromDD = tableDefinitionFromDD;
        this.tableDefinitionFromTD = tableDefinitionFromTD;
        this.tableDefinitionFromDB = tableDefinitionFromDB;
        this.dbAnalyzerProps = dbAnalyzerProps;
        this.dynamicTablesMap = dynamicTablesMap;
        this.tableDiffMap = tableDiffMap;
        this.startTimeMap = startTimeMap;
        this.templateTablesSet = templateTablesSet;
        // The orphan set already exists from its field initializer, so init can fill it here
        // before any analysis needs it.
        init();
    }

    /**
     * Loads table names from orphanedrows.txt into orphanedRowTablesSet, but only when the system
     * property isPPM is true. Any failure is logged and leaves the set empty or partly filled.
     */
    public void init()
    {
        // Boolean.getBoolean reads a JVM system property, not the analyzer properties; it is true
        // only when the value equals "true", ignoring case.
        if(Boolean.getBoolean("isPPM")) {
            FileReader fr = null;
            BufferedReader br = null;
            try
            {
                // The directory is built from the server.dir, patchversion and context system
                // properties. If one of them is unset, string concatenation puts the text "null"
                // into the path, and the file is simply not found.
                String patchDir = System.getProperty("server.dir") + File.separator + "Patch"+ File.separator + System.getProperty("patchversion") + File.separator + System.getProperty("context") + File.separator + "PreInstall" + File.separator + "conf" + File.separator;
                File orphanedFile = new File(patchDir + "orphanedrows.txt");
                // A missing file is not an error: the set stays empty and no rows are ever
                // deleted.
                boolean isOrphanedFileExist = orphanedFile.exists();
                logger.log(Level.INFO, "TDDiffFetcher.init() :: isOrphanedFileExist :: {0}", new Object[] {isOrphanedFileExist}); //NO I18N
                if(isOrphanedFileExist){
                    fr = new FileReader(orphanedFile);
                    br = new BufferedReader(fr);
                    String tablename = "";
                    // One table name per line, trimmed. A blank line adds an empty name, which
                    // matches no table.
                    while ((tablename = br.readLine()) != null)
                    {
                        orphanedRowTablesSet.add(tablename.trim());
                    }
                }
                logger.log(Level.INFO, "TDDiffFetcher.init() :: orphanedRowTablesSet :: {0}", new Object[] {orphanedRowTablesSet}); //NO I18N

            }
            catch (Exception e)
            {
                // Errors are swallowed so that a bad file never stops the structural analysis.
                logger.log(Level.INFO, "Exception while parsing orphaned rows txt file..", e);
            } finally {
                // The reader is closed first; closing br normally also closes fr, so the second
                // close is a no-op.
                try {
                    if(br != null){
                        br.close();
                    }
                    if(fr != null){
                        fr.close();
                    }
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception while closing orphaned rows txt file..", e);
                }
            }
        }
    }

    /**
     * Runs the three comparison passes in a fixed order. Each pass selects its result keys through
     * isTableDetails and isTDvsDB, and the third pass depends on the set of tables the first pass
     * flagged, so the passes cannot be reordered.
     */
    public void startAnalysis()
    {
        // Any value other than "true", ignoring case, turns row analysis off; a missing property
        // counts as "true".
        doRowAnalysis = "true".equalsIgnoreCase(dbAnalyzerProps.getProperty("doRowAnalysis", "true"));
        isTableDetails = true;
        logger.log(Level.INFO, "Going to compare data-dictionary and table details");
        System.out.println("Going to compare data-dictionary and table details");
        // Tables that end the first pass with a non-empty result map. Only these are compared in
        // the third pass.
        Set<String> ddVsTDSet = new HashSet<String>();

        // Pass one walks every DD table. A DD table with no TD entry gets a null tdTD, and the
        // failure that follows inside doTableAnalyze is caught and logged there.
        for (Map.Entry<String, TableDefinition> entry : tableDefinitionFromDD.entrySet())
        {
            String tableName = entry.getKey();
            TableDefinition ddTD = entry.getValue();
            TableDefinition tdTD = tableDefinitionFromTD.get(tableName);
            if(startTimeMap.get(tableName) == null){
                startTimeMap.put(tableName, new Timestamp(System.currentTimeMillis()));
            }
            // An existing result map is reused, so findings from earlier runs or from the caller
            // add to it instead of being replaced.
            if(tableDiffMap.get(tableName) != null){
                diffMap =  tableDiffMap.get(tableName);
            } else{
                diffMap =  new HashMap<String, Object>();
            }
            // Template tables skip analysis but still go through the marker and bookkeeping steps
            // below.
            if(!templateTablesSet.contains(tableName))
            {
                doTableAnalyze(ddTD, tdTD);
            }
            // The emptiness test also counts entries the map already held before this pass. It
            // comes before the "skipped" markers so that those markers alone never qualify a table
            // for pass three.
            if(!diffMap.isEmpty()){
                ddVsTDSet.add(tableName);
            }
            // doTableAnalyze writes no skip markers while isTableDetails is true, so the
            // first-pass _IN_TD markers for dynamic tables are added here. Because isTDvsDB is
            // still false and isTableDetails true, each ternary resolves to the _IN_TD key.
            if (dynamicTablesMap.containsKey(ddTD.getTableName()))
            {
                diffMap.put(isTDvsDB ? DBAnalyzerConstants.PRIMARY_KEY_NAME_MISMATCH_IN_TD_DB : (isTableDetails ? DBAnalyzerConstants.PRIMARY_KEY_NAME_MISMATCH_IN_TD : DBAnalyzerConstants.PRIMARY_KEY_NAME_MISMATCH_IN_DB), "skipped");
                diffMap.put(isTDvsDB ? DBAnalyzerConstants.PRIMARY_KEY_EXCESS_IN_TD_DB : (isTableDetails ? DBAnalyzerConstants.PRIMARY_KEY_EXCESS_IN_TD : DBAnalyzerConstants.PRIMARY_KEY_EXCESS_IN_DB), "skipped");
                diffMap.put(isTDvsDB ? DBAnalyzerConstants.PRIMARY_KEY_MISSING_IN_TD_DB : (isTableDetails ? DBAnalyzerConstants.PRIMARY_KEY_MISSING_IN_TD : DBAnalyzerConstants.PRIMARY_KEY_MISSING_IN_DB), "skipped");
                diffMap.put(isTDvsDB ? DBAnalyzerConstants.INDEX_MISSING_IN_TD_DB : (isTableDetails ? DBAnalyzerConstants.INDEX_MISSING_IN_TD : DBAnalyzerConstants.INDEX_MISSING_IN_DB), "skipped");
            }
            // Without row analysis on Postgres, both row checks are marked "skipped" so the result
            // always carries an entry for them.
            if(!(doRowAnalysis && isPostgresDB)) // Checks for duplicate and orphaned rows run only for postgres
            {
                diffMap.put(DBAnalyzerConstants.DUPLICATE_ROW, "skipped");
                diffMap.put(DBAnalyzerConstants.ORPHANED_ROW, "skipped");
            }
            // Needed when a fresh HashMap was created above, because otherwise the findings would
            // not reach tableDiffMap.
            tableDiffMap.put(tableName,diffMap);
        }

        // From here on names are lower-cased on Postgres and results go to _IN_DB keys. In this
        // pass doTableAnalyze itself writes the skip markers for dynamic tables and disabled row
        // checks.
        isTableDetails = false;
        logger.log(Level.INFO, "Going to compare data-dictionary and database");
        System.out.println("Going to compare data-dictionary and database");

        // Again every DD table is visited; a table absent from the DB map gives a null dbTD.
        for (Map.Entry<String, TableDefinition> entry : tableDefinitionFromDD.entrySet())
        {
            String tableName = entry.getKey();
            TableDefinition ddTD = entry.getValue();
            TableDefinition dbTD = tableDefinitionFromDB.get(tableName);
            if(startTimeMap.get(tableName) == null){
                startTimeMap.put(tableName, new Timestamp(System.currentTimeMillis()));
            }
            if(tableDiffMap.get(tableName) != null){
                diffMap =  tableDiffMap.get(tableName);
            } else{
                diffMap =  new HashMap<String, Object>();
            }
            if(!templateTablesSet.contains(tableName))
            {
                doTableAnalyze(ddTD, dbTD);
            }
            tableDiffMap.put(tableName,diffMap);
        }

        // isTableDetails stays false, so the third pass still lower-cases names on Postgres, while
        // the key choice moves to _IN_TD_DB.
        isTDvsDB= true;

        logger.log(Level.INFO, "Going to compare table details and database");
        System.out.println("Going to compare table details and database");
        // Iteration order of this HashSet is unspecified, so the order in which start times are
        // recorded for new tables can vary between runs.
        Iterator<String> tableNameItr = ddVsTDSet.iterator();
        while(tableNameItr.hasNext()){
            String tableName = tableNameItr.next();
            // The TD definition is now the source side, so its names are the ones lower-cased
            // before each DB lookup.
            TableDefinition tdTD = tableDefinitionFromTD.get(tableName);
            TableDefinition dbTD = tableDefinitionFromDB.get(tableName);
            if(startTimeMap.get(tableName) == null){
                startTimeMap.put(tableName, new Timestamp(System.currentTimeMillis()));
            }
            if(tableDiffMap.get(tableName) != null){
                diffMap =  tableDiffMap.get(tableName);
            } else{
                diffMap =  new HashMap<String, Object>();
            }
            if(!templateTablesSet.contains(tableName))
            {
                doTableAnalyze(tdTD, dbTD);
            }
            tableDiffMap.put(tableName,diffMap);
        }
    }

    /**
     * Compares one source definition against one destination definition in five sections: columns,
     * foreign keys, unique keys, primary key and indexes. It then runs the row checks and the
     * corruption probe on the destination table. Findings go into the diffMap field under keys
     * chosen from the pass flags. Any exception ends the remaining sections for this table, and
     * only the findings already written are kept.
     */
    private void doTableAnalyze(TableDefinition srcTableDefinition, TableDefinition destTableDefinition)
    {
        try
        {
            // Holds the destination-side names found for source objects in the current section. It
            // is cleared between sections and used to detect excess objects.
            List<String> matchedDestNames = new ArrayList<String>();
            // check for the difference in columns
            Map<String, String> colDataTypeMismatch = new HashMap<String, String>();
            Map<String, Integer> colSizeMismatch = new HashMap<String, Integer>();
            List<String> colInExcess = new ArrayList<String>();
            List<String> colMissing = new ArrayList<String>();

            Iterator<String> columnNameItr = srcTableDefinition.getColumnNames().iterator();
            while (columnNameItr.hasNext())
            {
                String colName = columnNameItr.next();
                // USER, ORDER and GROUP keep their original case while every other name is
                // lower-cased. For example, in pass two on Postgres, CUSTOMER_ID is looked up as
                // customer_id, but ORDER stays ORDER.
                String colNameDest = colName;            
                if(!isTableDetails && isPostgresDB && !colNameDest.equalsIgnoreCase("USER") && !colNameDest.equalsIgnoreCase("ORDER") && !colNameDest.equalsIgnoreCase("GROUP")){
                    colNameDest = colNameDest.toLowerCase();
                }
                if (destTableDefinition.getColumnDefinitionByName(colNameDest) != null)
                {
                    // On databases other than Postgres only presence is checked; types and sizes
                    // are never compared.
                    if ( isPostgresDB && !(srcTableDefinition.getColumnDefinitionByName(colName).equals( destTableDefinition.getColumnDefinitionByName(colNameDest) )))
                    {
                        String srcColDataType =  srcTableDefinition.getColumnDefinitionByName(colName).getDataType();
                        String destColDataType =  destTableDefinition.getColumnDefinitionByName(colNameDest).getDataType();
                        boolean isDataTypeMisMatch = false;
                        // These branches treat the listed source types as equivalent to one
                        // destination type. For example, a source NCHAR against a destination
                        // CHAR, or a source DATETIME against a destination TIMESTAMP, is not a
                        // mismatch.
                        if (((srcColDataType.equalsIgnoreCase("CHAR") || srcColDataType.equalsIgnoreCase("NCHAR")) && ( destColDataType.equalsIgnoreCase("CHAR") ) )){
                            isDataTypeMisMatch = false;
                        }
                        else if ((srcColDataType.equalsIgnoreCase("SCHAR") || srcColDataType.equalsIgnoreCase("BYTEA") || srcColDataType.equalsIgnoreCase("BLOB") || srcColDataType.equalsIgnoreCase("SBLOB")) && (destColDataType.equalsIgnoreCase("SCHAR") ) ){
                            isDataTypeMisMatch = false;
                        }
                        else if ((srcColDataType.equalsIgnoreCase("TINYINT") || srcColDataType.equalsIgnoreCase("SMALLINT")) && (destColDataType.equalsIgnoreCase("TINYINT") ) ){
                            isDataTypeMisMatch = false;
                        }
                        else if (srcColDataType.equalsIgnoreCase("DOUBLE") && destColDataType.equalsIgnoreCase("DOUBLE") ){
                            isDataTypeMisMatch = false;
                        }
                        else if ((srcColDataType.equalsIgnoreCase("FLOAT") || srcColDataType.equalsIgnoreCase("REAL")) && destColDataType.equalsIgnoreCase("FLOAT") ){
                            isDataTypeMisMatch = false;
                        }
                        else if ((srcColDataType.equalsIgnoreCase("TIMESTAMP") || srcColDataType.equalsIgnoreCase("DATETIME")) && destColDataType.equalsIgnoreCase("TIMESTAMP") ){
                            isDataTypeMisMatch = false;
                        }
                        else if(!(srcColDataType.equalsIgnoreCase(destColDataType)))
                        {
                            isDataTypeMisMatch = true;
                        }
                        if (isDataTypeMisMatch)
                        {
                            // The map stores the destination's type under the source column name.
                            colDataTypeMismatch.put(colName, destTableDefinition.getColumnDefinitionByName(colNameDest).getDataType());
                        }
                        else if (((srcColDataType.equalsIgnoreCase("CHAR") || srcColDataType.equalsIgnoreCase("NCHAR")))){
                            // A source length of -1 is never reported, whatever the destination
                            // length is.
                            if((srcTableDefinition.getColumnDefinitionByName(colName).getMaxLength() != -1) && (srcTableDefinition.getColumnDefinitionByName(colName).getMaxLength() != destTableDefinition.getColumnDefinitionByName(colNameDest).getMaxLength()) )
                            {
                                colSizeMismatch.put(colName, destTableDefinition.getColumnDefinitionByName(colNameDest).getMaxLength());
                            }
                        }
                    }
                    // A column that exists on both sides counts as matched even when its type or
                    // size differs, so it is never also reported as excess.
                    matchedDestNames.add(colNameDest);
                }
                else{
                    colMissing.add(colName);
                }
            }

            // Destination columns whose exact name is not in the matched list are excess. The
            // contains test is case-sensitive, so a destination name that differs only in case
            // from the looked-up form is reported as excess.
            columnNameItr = destTableDefinition.getColumnNames().iterator();
            while (columnNameItr.hasNext())
            {
                String colName = columnNameItr.next();
                if (!(matchedDestNames.contains(colName)))
                {
                    colInExcess.add(colName);
                }
            }

            if (!colDataTypeMismatch.isEmpty())
            {
                // Pass one stores the map under the _IN_TD key, pass two under _IN_DB and pass
                // three under _IN_TD_DB; an empty map is never stored.
                diffMap.put(isTDvsDB ? DBAnalyzerConstants.COLUMN_DATA_TYPE_MISMATCH_IN_TD_DB : (isTableDetails ? DBAnalyzerConstants.COLUMN_DATA_TYPE_MISMATCH_IN_TD : DBAnalyzerConstants.COLUMN_DATA_TYPE_MISMATCH_IN_DB), colDataTypeMismatch);
            }
            if (!colSizeMismatch.isEmpty())
            {
                diffMap.put(isTDvsDB ? DBAnalyzerConstants.COLUMN_SIZE_MISMATCH_IN_TD_DB : (isTableDetails ? DBAnalyzerConstants.COLUMN_SIZE_MISMATCH_IN_TD : DBAnalyzerConstants.COLUMN_SIZE_MISMATCH_IN_DB), colSizeMismatch);
            }
            if (!colInExcess.isEmpty())
            {
                diffMap.put(isTDvsDB ? DBAnalyzerConstants.EXCESS_COLUMN_IN_TD_DB : (isTableDetails ? DBAnalyzerConstants.EXCESS_COLUMN_IN_TD : DBAnalyzerConstants.EXCESS_COLUMN_IN_DB), colInExcess);
            }
            if (!colMissing.isEmpty())
            {
                diffMap.put(isTDvsDB ? DBAnalyzerConstants.COLUMN_MISSING_IN_TD_DB : (isTableDetails ? DBAnalyzerConstants.COLUMN_MISSING_IN_TD : DBAnalyzerConstants.COLUMN_MISSING_IN_DB), colMissing);
            }

            // The list is reused for foreign key names, so it must be emptied here or column names
            // would hide excess keys.
            matchedDestNames.clear();
            // check for the difference in foreign keys
            Map<String, Object> fkModifiedDiffMap = new HashMap<String, Object>();
            List<String> fkExcessList = new ArrayList<String>();
            List<String> fkMissingList = new ArrayList<String>();

            // A null key list on either side is treated as having no foreign keys.
            if (srcTableDefinition.getForeignKeyList() != null)
            {
                Iterator<ForeignKeyDefinition> foreignKeyItr = srcTableDefinition.getForeignKeyList().iterator();
                while (foreignKeyItr.hasNext())
                {
                    ForeignKeyDefinition fkDefSrc = foreignKeyItr.next();
                    String fkName = fkDefSrc.getName();
                    // Foreign key names are lower-cased without the USER, ORDER and GROUP
                    // exception. The missing list therefore records the lower-cased form, unlike
                    // the column and unique key lists.
                    if(!isTableDetails && isPostgresDB){
                        fkName = fkName.toLowerCase();
                    }
                    if (destTableDefinition.getForeignKeyDefinitionByName(fkName) != null)
                    {
                        // The detailed comparison runs only when the definitions are not equal,
                        // and it adds an entry only if one of its own checks finds a difference.
                        if (!(fkDefSrc.equals(destTableDefinition.getForeignKeyDefinitionByName(fkName))))
                        {
                            compareForeignKey(fkDefSrc, destTableDefinition.getForeignKeyDefinitionByName(fkName), fkModifiedDiffMap);
                        }
                        matchedDestNames.add(fkName);
                    }
                    else
                    {
                        fkMissingList.add(fkName);
                    }
                }
            }

            if (destTableDefinition.getForeignKeyList() != null)
            {
                Iterator<ForeignKeyDefinition> foreignKeyItr = destTableDefinition.getForeignKeyList().iterator();
                while (foreignKeyItr.hasNext())
                {
                    // Destination foreign keys are matched by exact name against the looked-up
                    // names collected above.
                    String foreignKey = foreignKeyItr.next().getName();

                    if (!(matchedDestNames.contains(foreignKey)))
                    {
                        fkExcessList.add(foreignKey);
                    }
                }
            }

           if (!fkModifiedDiffMap.isEmpty())
            {
                diffMap.put(isTDvsDB ? DBAnalyzerConstants.FOREIGN_KEY_NAME_MISMATCH_IN_TD_DB : (isTableDetails ? DBAnalyzerConstants.FOREIGN_KEY_NAME_MISMATCH_IN_TD : DBAnalyzerConstants.FOREIGN_KEY_NAME_MISMATCH_IN_DB), fkModifiedDiffMap);
            }
            if (!fkExcessList.isEmpty())
            {
                diffMap.put(isTDvsDB ? DBAnalyzerConstants.FOREIGN_KEY_EXCESS_IN_TD_DB : (isTableDetails ? DBAnalyzerConstants.FOREIGN_KEY_EXCESS_IN_TD : DBAnalyzerConstants.FOREIGN_KEY_EXCESS_IN_DB), fkExcessList);
            }
            if (!fkMissingList.isEmpty())
            {
                diffMap.put(isTDvsDB ? DBAnalyzerConstants.FOREIGN_KEY_MISSING_IN_TD_DB : (isTableDetails ? DBAnalyzerConstants.FOREIGN_KEY_MISSING_IN_TD : DBAnalyzerConstants.FOREIGN_KEY_MISSING_IN_DB), fkMissingList);
            }

            // The list is cleared again before the unique key names are collected.
            matchedDestNames.clear();
            // get the difference in Unique key constraints
            Map<String, Object> ukModifieddiffMap = new HashMap<String, Object>();
            List<String> ukExcessList = new ArrayList<String>();
            List<String> ukMissingList = new ArrayList<String>();

            if (srcTableDefinition.getUniqueKeys() != null)
            {
                Iterator<UniqueKeyDefinition> uniqueKeyItr = srcTableDefinition.getUniqueKeys().iterator();
                while (uniqueKeyItr.hasNext())
                {
                    UniqueKeyDefinition ukDefSrc = uniqueKeyItr.next();
                    String ukName = ukDefSrc.getName();
                    // The original name is kept for reporting, and the lower-cased form is used
                    // only to look up the destination.
                    String ukNameDest = ukName;
                    if(!isTableDetails && isPostgresDB){
                        ukNameDest = ukNameDest.toLowerCase();
                    }
                    if (destTableDefinition.getUniqueKeyDefinitionByName(ukNameDest) != null)
                    {
                        if (!(srcTableDefinition.getUniqueKeyDefinitionByName(ukName).equals(destTableDefinition.getUniqueKeyDefinitionByName(ukNameDest))))
                        {
                            compareUniqueKey(srcTableDefinition.getUniqueKeyDefinitionByName(ukName), destTableDefinition.getUniqueKeyDefinitionByName(ukNameDest), ukModifieddiffMap);
                        }
                        matchedDestNames.add(ukNameDest);
                    }
                    else
                    {
                        // A missing unique key is reported under its source name, not the
                        // lower-cased lookup name.
                        ukMissingList.add(ukName);
                    }
                }
            }

            if (destTableDefinition.getUniqueKeys() != null)
            {
                Iterator<UniqueKeyDefinition> uniqueKeyItr = destTableDefinition.getUniqueKeys().iterator();
                while (uniqueKeyItr.hasNext())
                {
                    String uniqueKey = uniqueKeyItr.next().getName();

                    if (!(matchedDestNames.contains(uniqueKey)))
                    {
                        ukExcessList.add(uniqueKey);
                    }
                }
            }

            if (!ukModifieddiffMap.isEmpty())
            {
                diffMap.put(isTDvsDB ? DBAnalyzerConstants.UNIQUE_KEY_NAME_MISMATCH_IN_TD_DB : (isTableDetails ? DBAnalyzerConstants.UNIQUE_KEY_NAME_MISMATCH_IN_TD : DBAnalyzerConstants.UNIQUE_KEY_NAME_MISMATCH_IN_DB), ukModifieddiffMap);
            }
            if (!ukExcessList.isEmpty())
            {
                diffMap.put(isTDvsDB ? DBAnalyzerConstants.UNIQUE_KEY_EXCESS_IN_TD_DB : (isTableDetails ? DBAnalyzerConstants.UNIQUE_KEY_EXCESS_IN_TD : DBAnalyzerConstants.UNIQUE_KEY_EXCESS_IN_DB), ukExcessList);
            }
            if (!ukMissingList.isEmpty())
            {
                diffMap.put(isTDvsDB ? DBAnalyzerConstants.UNIQUE_KEY_MISSING_IN_TD_DB : (isTableDetails ? DBAnalyzerConstants.UNIQUE_KEY_MISSING_IN_TD : DBAnalyzerConstants.UNIQUE_KEY_MISSING_IN_DB), ukMissingList);
            }

            matchedDestNames.clear();
            // The list is not needed by the primary key or index sections.
            matchedDestNames = null;
            //Get the difference in Primary Key Column
            if (!(dynamicTablesMap.containsKey(srcTableDefinition.getTableName())))
            {
                Map<String, Object> pkModifieddiffMap = new HashMap<String, Object>();
                List<String> pkExcessList = new ArrayList<String>();
                List<String> pkMissingList = new ArrayList<String>();

                // There are three outcomes. Both keys present and unequal gives a detailed diff;
                // only the source key present reports the source name as missing; only the
                // destination key present reports the destination name as excess.
                if (srcTableDefinition.getPrimaryKey() != null)
                {
                    if (destTableDefinition.getPrimaryKey() != null)
                    {
                        if (!(srcTableDefinition.getPrimaryKey().equals(destTableDefinition.getPrimaryKey())))
                        {
                            comparePrimaryKeyDef(srcTableDefinition.getPrimaryKey(), destTableDefinition.getPrimaryKey(), pkModifieddiffMap);
                        }
                    }
                    else
                    {
                        pkMissingList.add(srcTableDefinition.getPrimaryKey().getName());
                    }
                }
                else
                {
                    if (destTableDefinition.getPrimaryKey() != null)
                    {
                        pkExcessList.add(destTableDefinition.getPrimaryKey().getName());
                    }
                }

                if (!pkModifieddiffMap.isEmpty())
                {
                    diffMap.put(isTDvsDB ? DBAnalyzerConstants.PRIMARY_KEY_NAME_MISMATCH_IN_TD_DB : (isTableDetails ? DBAnalyzerConstants.PRIMARY_KEY_NAME_MISMATCH_IN_TD : DBAnalyzerConstants.PRIMARY_KEY_NAME_MISMATCH_IN_DB), pkModifieddiffMap);
                }
                if (!pkExcessList.isEmpty())
                {
                    diffMap.put(isTDvsDB ? DBAnalyzerConstants.PRIMARY_KEY_EXCESS_IN_TD_DB : (isTableDetails ? DBAnalyzerConstants.PRIMARY_KEY_EXCESS_IN_TD : DBAnalyzerConstants.PRIMARY_KEY_EXCESS_IN_DB), pkExcessList);
                }
                if (!pkMissingList.isEmpty())
                {
                    diffMap.put(isTDvsDB ? DBAnalyzerConstants.PRIMARY_KEY_MISSING_IN_TD_DB : (isTableDetails ? DBAnalyzerConstants.PRIMARY_KEY_MISSING_IN_TD : DBAnalyzerConstants.PRIMARY_KEY_MISSING_IN_DB), pkMissingList);
                }
            }
            else if(!isTableDetails)
            {
                diffMap.put(isTDvsDB ? DBAnalyzerConstants.PRIMARY_KEY_NAME_MISMATCH_IN_TD_DB : (isTableDetails ? DBAnalyzerConstants.PRIMARY_KEY_NAME_MISMATCH_IN_TD : DBAnalyzerConstants.PRIMARY_KEY_NAME_MISMATCH_IN_DB), "skipped");
                diffMap.put(isTDvsDB ? DBAnalyzerConstants.PRIMARY_KEY_EXCESS_IN_TD_DB : (isTableDetails ? DBAnalyzerConstants.PRIMARY_KEY_EXCESS_IN_TD : DBAnalyzerConstants.PRIMARY_KEY_EXCESS_IN_DB), "skipped");
                diffMap.put(isTDvsDB ? DBAnalyzerConstants.PRIMARY_KEY_MISSING_IN_TD_DB : (isTableDetails ? DBAnalyzerConstants.PRIMARY_KEY_MISSING_IN_TD : DBAnalyzerConstants.PRIMARY_KEY_MISSING_IN_DB), "skipped");
            }

            //Get the difference in Index Definition
            if (!(dynamicTablesMap.containsKey(srcTableDefinition.getTableName())))
            {
                List<String> indexMissingList = new ArrayList<String>();
                if (srcTableDefinition.getIndexes() != null)
                {
                    Iterator<IndexDefinition> indexItr = srcTableDefinition.getIndexes().iterator();
                    while (indexItr.hasNext())
                    {
                        IndexDefinition indexDefSrc = indexItr.next();
                        String indexDefSrcStr = indexDefSrc.getName();
                        if(!isTableDetails && isPostgresDB){
                            indexDefSrcStr = indexDefSrcStr.toLowerCase();
                        }
                        // The lookup uses the lower-cased name on Postgres outside pass one, but
                        // the list records the source's original name.
                        if (destTableDefinition.getIndexDefinitionByName(indexDefSrcStr) == null)
                        {
                            indexMissingList.add(indexDefSrc.getName());
                        }
                    }
                }

                if (!indexMissingList.isEmpty())
                {
                    diffMap.put(isTDvsDB ? DBAnalyzerConstants.INDEX_MISSING_IN_TD_DB : (isTableDetails ? DBAnalyzerConstants.INDEX_MISSING_IN_TD : DBAnalyzerConstants.INDEX_MISSING_IN_DB), indexMissingList);
                }
            }
            else if(!isTableDetails)
            {
                diffMap.put(isTDvsDB ? DBAnalyzerConstants.INDEX_MISSING_IN_TD_DB : (isTableDetails ? DBAnalyzerConstants.INDEX_MISSING_IN_TD : DBAnalyzerConstants.INDEX_MISSING_IN_DB), "skipped");
            }

            // The row checks run against the destination table in every pass where they are
            // enabled, so the same table can be queried more than once per analysis.
            if(doRowAnalysis && isPostgresDB) // Checks for duplicate and orphaned rows in DB only for postgres
            {
                checkForDuplicateRows(destTableDefinition,destTableDefinition.getTableName(), diffMap);
                checkForOrphanedRows(destTableDefinition, destTableDefinition.getTableName(), diffMap);
            }
            else if(!isTableDetails)
            {
                diffMap.put(DBAnalyzerConstants.DUPLICATE_ROW, "skipped");
                diffMap.put(DBAnalyzerConstants.ORPHANED_ROW, "skipped");
            }

            // Runs in every pass, including for tables with no structural differences.
            checkTableCorruption(destTableDefinition.getTableName(), diffMap);
        } catch (Exception e) {
            // Logged only at FINE, so a failed comparison, such as one with a null destination
            // definition, leaves no visible trace at default log levels.
            logger.log(Level.FINE, "Exception occured ", e);
        }
    }

    /**
     * Builds a map of the primary key attributes that differ: name, table name and column list,
     * each holding the destination's value or "Missing". The map is stored under the source key
     * name, and the method returns whether anything differed.
     */
    private boolean comparePrimaryKeyDef(PrimaryKeyDefinition pkDefSrc, PrimaryKeyDefinition pkDefDestination, Map<String, Object> diffMap)
    {
        try {
            Map<String, Object> pkDiffMap = new HashMap<String, Object>();

            // Names are compared ignoring case, and a null on either side only matches a null on
            // the other.
            if (!StringUtils.equalsIgnoreCase(pkDefSrc.getName(), pkDefDestination.getName())){
                if(pkDefDestination.getName() == null){
                    pkDiffMap.put("primary-key-name", "Missing");
                }
                else{
                    pkDiffMap.put("primary-key-name", pkDefDestination.getName());
                }
            }

            if (!StringUtils.equalsIgnoreCase(pkDefSrc.getTableName(),pkDefDestination.getTableName())){
                if(pkDefDestination.getTableName() == null){
                    pkDiffMap.put("table-name", "Missing");
                }
                else{
                    pkDiffMap.put("table-name", pkDefDestination.getTableName());
                }
            }

            // Column lists of equal size are compared member by member after the Postgres
            // lower-casing rule. The order of the columns is ignored, so [A, B] against [b, a] in
            // pass two matches.
            if (pkDefSrc.getColumnList().size() == pkDefDestination.getColumnList().size()){
                Iterator<String> itr = pkDefSrc.getColumnList().iterator();
                while (itr.hasNext()){
                    String colName = itr.next();
                    if(!isTableDetails && isPostgresDB && !colName.equalsIgnoreCase("USER") && !colName.equalsIgnoreCase("ORDER") && !colName.equalsIgnoreCase("GROUP")){
                        colName = colName.toLowerCase();
                    }
                    if(!pkDefDestination.getColumnList().contains(colName)){
                        // The whole destination column list is recorded once, on the first column
                        // it lacks.
                        pkDiffMap.put("primary-key-columns", pkDefDestination.getColumnList());
                        break;
                    }
                }
            }
            else{
                // A different column count records the destination list without checking its
                // members.
                pkDiffMap.put("primary-key-columns",pkDefDestination.getColumnList());
            }

            if (pkDiffMap.isEmpty() && diffMap!= null){
                return false;
            }

            // The entry is keyed by the source key's name, so a null source name becomes a null
            // key in the caller's map.
            diffMap.put(pkDefSrc.getName(), pkDiffMap);
            return true;
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Works like the primary key comparison, but checks the column lists before the names. The
     * differing attributes are stored under the source unique key's name.
     */
    private boolean compareUniqueKey(UniqueKeyDefinition ukDefSrc, UniqueKeyDefinition ukDefDestination, Map<String, Object> diffMap)
    {
        try
        {
            Map<String, Object> ukDiffMap = new HashMap<String, Object>();

            // Membership uses the lower-cased name except for USER, ORDER and GROUP. For example,
            // a source list [ID, NAME] against a destination list [id, name] in pass two on
            // Postgres finds no difference.
            if (ukDefSrc.getColumns().size() == ukDefDestination.getColumns().size())
            {
                Iterator<String> ukColumnItr = ukDefSrc.getColumns().iterator();
                while (ukColumnItr.hasNext()){
                    String ukDDColName = ukColumnItr.next();
                    if(!isTableDetails && isPostgresDB && !ukDDColName.equalsIgnoreCase("USER") && !ukDDColName.equalsIgnoreCase("ORDER") && !ukDDColName.equalsIgnoreCase("GROUP")){
                        ukDDColName = ukDDColName.toLowerCase();
                    }
                    if(!ukDefDestination.getColumns().contains(ukDDColName)){
                        ukDiffMap.put("unique-key-columns", ukDefDestination.getColumns());
                        break;
                    }
                }
            }
            else
            {
                ukDiffMap.put("unique-key-columns", ukDefDestination.getColumns());
            }
            // Renamed keys are recorded with the destination's name or "Missing".
            if (!StringUtils.equalsIgnoreCase(ukDefSrc.getName(),ukDefDestination.getName())){
                if(ukDefDestination.getName() == null){
                    ukDiffMap.put("unique-key-name", "Missing");
                }
                else{
                    ukDiffMap.put("unique-key-name", ukDefDestination.getName());
                }
            }
            if (ukDiffMap.isEmpty() && diffMap!= null)
            {
                return false;
            }
            diffMap.put(ukDefSrc.getName(), ukDiffMap);
            return true;
        }
        catch (Exception e)
        {
            logger.log(Level.FINE, "Exception occured ", e);
            return false ;
        }
    }

    /**
     * Compares name, description, constraints, master table, slave table and column pairs of two
     * foreign keys, recording the destination's values for those that differ. The map is stored
     * under the source key name, or the destination name when the source name is null.
     */
    private boolean compareForeignKey(ForeignKeyDefinition fkDefSrc, ForeignKeyDefinition fkDefDestination, Map<String, Object> diffMap)
    {
        try
        {
            Map<String, Object> fkDiffMap = new HashMap<String, Object>();

            if (!StringUtils.equalsIgnoreCase(fkDefSrc.getName(), fkDefDestination.getName())){
                if(fkDefDestination.getName() == null){
                    fkDiffMap.put("name", "Missing");
                }
                else{
                    fkDiffMap.put("name", fkDefDestination.getName());
                }
            }

            if (!StringUtils.equalsIgnoreCase(fkDefSrc.getDescription(), fkDefDestination.getDescription())){
                if(fkDefDestination.getDescription() == null){
                    fkDiffMap.put("description", "Missing");
                }
                else{
                    fkDiffMap.put("description", fkDefDestination.getDescription());
                }
            }
            // The constraint text is compared, ignoring case, only on Postgres.
            if(isPostgresDB // Constraints are compared only for postgres
                    && !StringUtils.equalsIgnoreCase(fkDefSrc.getConstraintsAsString(), fkDefDestination.getConstraintsAsString()))
            {
                if(fkDefDestination.getConstraintsAsString() == null){
                    fkDiffMap.put("foreign-key-constraint", "Missing");
                }
                else{
                    fkDiffMap.put("foreign-key-constraint", fkDefDestination.getConstraintsAsString());
                }
            }

            if (!StringUtils.equalsIgnoreCase(fkDefSrc.getMasterTableName(),fkDefDestination.getMasterTableName())){
                if(fkDefDestination.getMasterTableName() == null){
                    fkDiffMap.put("master-table-name","Missing");
                }
                else{
                    fkDiffMap.put("master-table-name", fkDefDestination.getMasterTableName());
                }
            }
            if (!StringUtils.equalsIgnoreCase(fkDefSrc.getSlaveTableName(), fkDefDestination.getSlaveTableName())){
                if(fkDefDestination.getSlaveTableName() == null){
                    fkDiffMap.put("slave-table-name","Missing");
                }
                else{
                    fkDiffMap.put("slave-table-name", fkDefDestination.getSlaveTableName());
                }
            }
            // The counts come from getForeignKeyColumns, while the membership tests below use
            // getFkColumns and getFkRefColumns.
            if (fkDefSrc.getForeignKeyColumns().size() == fkDefDestination.getForeignKeyColumns().size()){
                Iterator<String> fkColumnItr = fkDefSrc.getFkColumns().iterator();
                while (fkColumnItr.hasNext()){
                    String fkDDColName = fkColumnItr.next();
                    if(!isTableDetails && isPostgresDB && !fkDDColName.equalsIgnoreCase("USER") && !fkDDColName.equalsIgnoreCase("ORDER") && !fkDDColName.equalsIgnoreCase("GROUP")){
                        fkDDColName = fkDDColName.toLowerCase();
                    }
                    if(!fkDefDestination.getFkColumns().contains(fkDDColName)){
                        fkDiffMap.put("foreign-key-columns", fkDefDestination.getForeignKeyColumns());
                        break;
                    }
                }
                // The referenced columns are checked only when the local columns all matched, so
                // each key records at most one column difference.
                if(fkDiffMap.get("foreign-key-columns") == null){
                    Iterator<String> fkRefColumnItr = fkDefSrc.getFkRefColumns().iterator();
                    while (fkRefColumnItr.hasNext()){
                        String fkDDColName = fkRefColumnItr.next();
                        if(!isTableDetails && isPostgresDB && !fkDDColName.equalsIgnoreCase("USER") && !fkDDColName.equalsIgnoreCase("ORDER") && !fkDDColName.equalsIgnoreCase("GROUP")){
                            fkDDColName = fkDDColName.toLowerCase();
                        }
                        if(!fkDefDestination.getFkRefColumns().contains(fkDDColName)){
                            // A difference in the referenced columns is still reported under
                            // "foreign-key-columns", using the destination's local column list.
                            fkDiffMap.put("foreign-key-columns", fkDefDestination.getForeignKeyColumns());
                            break;
                        }
                    }
                }
            }
            else
            {
                fkDiffMap.put("foreign-key-columns",fkDefDestination.getForeignKeyColumns());
            }
            // Unlike the other two comparisons, this one has no null check on diffMap before
            // returning.
            if (fkDiffMap.isEmpty())
            {
                return false;
            }
            if (fkDefSrc.getName() != null){
                diffMap.put(fkDefSrc.getName(), fkDiffMap);
            }
            else{
                diffMap.put(fkDefDestination.getName(), fkDiffMap);
            }
            return true;
        }
        catch (Exception e)
        {
            logger.log(Level.FINE, "Exception occured ", e);
            return false ;
        }
    }

    /**
     * Collects duplicate row groups for the primary key and for each unique key of the given
     * table. The results are keyed by constraint name under the DUPLICATE_ROW entry, and nothing
     * is stored if no duplicates are found.
     */
    private void checkForDuplicateRows(TableDefinition tableDefSrc, String tableName, Map<String, Object> diffMap)
    {
        try
        {
            Map<String, Object> duplicateRowMap = new HashMap<String, Object>();
            PrimaryKeyDefinition  pkDef = tableDefSrc.getPrimaryKey();
            List<String> columnList = new ArrayList<String>();

            // A table without a primary key is still checked on its unique keys.
            if(pkDef != null)
            {
                columnList = pkDef.getColumnList();
                populateDuplicateRows(columnList, tableName, duplicateRowMap, pkDef.getName());
            }

            List<UniqueKeyDefinition> ukList = tableDefSrc.getUniqueKeys();
            if(ukList != null)
            {
                for (UniqueKeyDefinition ukDef : ukList)
                {
                    columnList = ukDef.getColumns();
                    populateDuplicateRows(columnList, tableName, duplicateRowMap, ukDef.getName());
                }
            }
            // Checks that find nothing leave no entry, so an absent DUPLICATE_ROW means either no
            // duplicates or that the queries failed.
            if (!duplicateRowMap.isEmpty())
            {
                diffMap.put(DBAnalyzerConstants.DUPLICATE_ROW, duplicateRowMap);
            }
        }
        catch(Exception e)
        {
            // Failures are logged at FINE only, so they are hidden at default log levels.
            logger.log(Level.FINE, "Exception occured while checking for duplicate rows in DB for table : {0} | {1}",new Object[]{tableName , e});
        }
    }
    /**
     * Runs one GROUP BY query over the given columns and records how many distinct value
     * combinations occur more than once. Each column is mapped to that count and stored under
     * objName.
     */
    private void populateDuplicateRows(List<String> columnList, String tableName, Map<String, Object> diffMap, String objName) throws Exception
    {
        Statement stmt = null;ResultSet rs = null; boolean isDuplicate = false;
        try
        {
            // The joined column list is used both in the SELECT and in the GROUP BY clause.
            String columns = StringUtils.join(columnList.toArray(new String[columnList.size()]),",");
            Map<String, Integer> duplicateRowMap = new HashMap<String, Integer>();
            if(!isPostgresDB){
                columns = "[" + columns.replaceAll(",","],[") + "]";
            }
            // With an empty column list the join is empty on Postgres, and no query is run.
            if(columns.length() != 0)
            {
                String criteria = "";
                // For columns [A, B] of table T on Postgres, the query becomes: SELECT A,B FROM T
                // WHERE A IS NOT NULL AND B IS NOT NULL GROUP BY A,B HAVING COUNT(*) > 1. Rows
                // with a null in any key column are ignored.
                String query = "SELECT "+ columns +" FROM "+ tableName;
                for(int i=0;i < columnList.size();i++)
                {
                    criteria = criteria + (i == 0 ? " WHERE " : " AND ");
                    String columnName = isPostgresDB ? columnList.get(i) : "[" + columnList.get(i) + "]" ; //NO i18N
                    criteria = criteria + columnName + " IS NOT NULL";//NO i18N
                }
                query = query + criteria + " GROUP BY " + columns + " HAVING COUNT(*) > 1";//NO i18N
                stmt = connection.createStatement();
                rs = stmt.executeQuery(query);
                // Each result row is one duplicated group, so the count is the number of groups,
                // not the number of surplus rows. For example, three rows sharing one key give a
                // count of 1.
                int count = 0;
                while(rs.next())
                {
                    isDuplicate = true;
                    count++;
                }
                if(isDuplicate){
                    // Every column in the key gets the same count.
                    for(String col : columnList){
                        duplicateRowMap.put(col, count);
                    }
                }
            }
            if(!duplicateRowMap.isEmpty())
            {
                diffMap.put(objName, duplicateRowMap);
            }
        }
        catch(Exception e)
        {
            logger.log(Level.FINE, "Exception occured ", e);
        }
        finally
        {
            // The ResultSet is closed before its Statement, and close failures are only logged.
            try {
                if(rs!=null){
                    rs.close();
                }
                if(stmt!=null){
                    stmt.close();
                }
            }
            catch(Exception ex){
                logger.log(Level.FINE, "Exception occured ", ex);
            }
        }
    }

    /**
     * For each foreign key of the table, finds distinct local key values that have no matching row
     * in the master table. It records the count per local column under ORPHANED_ROW. For tables
     * listed in orphanedRowTablesSet it deletes those rows instead, and reports nothing for that
     * key.
     */
    private void checkForOrphanedRows(TableDefinition srcDB, String tableName, Map<String, Object> diffMap) throws Exception
    {
        Statement stmt = null;ResultSet rs = null; boolean isOrphaned = false;
        try
        {
            List<ForeignKeyDefinition> srcFKList = srcDB.getForeignKeyList();
            Map<String, Integer> orphanedRowMap = new HashMap<String, Integer>();
            // A table with an empty foreign key list issues no queries.
            if(srcFKList.size()>0)
            {
                for(ForeignKeyDefinition srcFKDef: srcFKList)
                {
                    List<String> fkColumns = srcFKDef.getFkColumns();
                    List<String> fkRefColumns = srcFKDef.getFkRefColumns();
                    String slaveTable = tableName;
                    String masterTable = srcFKDef.getMasterTableName();
                    String selectColumns = "";
                    String joinQuery = "";
                    String criteria = "";
                    // Local and referenced columns are paired by position, so the referenced list
                    // must be at least as long as the local one or the lookup throws and ends the
                    // whole check.
                    for(int i = 0; i< fkColumns.size(); i++)
                    {
                        String slaveColumn = "t1."+ fkColumns.get(i);
                        String masterColumn = "t2."+ fkRefColumns.get(i);
                        selectColumns = selectColumns + (i == 0 ? "" : ", ");
                        selectColumns = selectColumns + slaveColumn;
                        joinQuery = joinQuery + (i == 0 ? " ON " :  " AND ");
                        joinQuery = joinQuery + slaveColumn + " = " + masterColumn;
                        criteria = criteria + (i == 0 ? " WHERE " :  " AND ");
                        criteria = criteria + slaveColumn + " IS NOT NULL AND " + masterColumn + " IS NULL";
                    }
                    // For one pair (C, ID) with master table M, the query becomes: SELECT DISTINCT
                    // t1.C FROM T AS t1 LEFT JOIN M AS t2 ON t1.C = t2.ID WHERE t1.C IS NOT NULL
                    // AND t2.ID IS NULL ORDER BY t1.C.
                    String query = "SELECT DISTINCT "+ selectColumns + " FROM "+ slaveTable +" AS t1 LEFT JOIN "+ masterTable +" AS t2" + joinQuery + criteria + " ORDER BY " + selectColumns;
                    // The previous key's Statement is closed before a new one is created, which
                    // also closes its ResultSet.
                    if(stmt != null){
                        stmt.close();
                    }
                    stmt= connection.createStatement();
                    rs = stmt.executeQuery(query);
                    int count = 0;
                    // Reset for each key so that one key's orphans are not credited to the next.
                    isOrphaned = false;
                    while(rs.next())
                    {
                        // The first orphan row for a listed table triggers a single delete that
                        // uses the search query as a subquery. The table name must match the
                        // file's entry exactly, since the HashSet lookup is case-sensitive.
                        if(orphanedRowTablesSet.contains(slaveTable)) { // Tables listed in orphanedrows.txt get their orphaned rows deleted in one go
                            try {
                                // The delete removes every local row whose key tuple appears in
                                // the orphan query's result.
                                String delSlaveQuery = "delete from "+ slaveTable +" AS t1 where ("+ selectColumns +") in ("+ query +")";
                                logger.log(Level.INFO, "Going to execute deleting slave query :: {0}", new Object[] {delSlaveQuery});
                                // Running another statement on stmt closes the open ResultSet
                                // under standard JDBC rules, so the loop must stop here.
                                stmt.execute(delSlaveQuery);
                                logger.log(Level.INFO, "Successfully removed orphaned rows for the table {0}",tableName);
                            } catch(Exception e) {
                                logger.log(Level.INFO, "Failed to remove orphaned rows for the table {0}",tableName);
                                logger.log(Level.INFO, "Failed to remove orphaned rows for the table :: Exception ", e);
                            }
                            break;
                        }
                        else{
                            // Only tables not in the list are counted; each row is one distinct
                            // orphaned key value.
                            isOrphaned = true;
                            count++;
                        }
                    }
                    if(isOrphaned){
                        // A column that belongs to two foreign keys keeps the count of the last
                        // key that found orphans.
                        for(String col : fkColumns){
                            orphanedRowMap.put(col, count);
                        }
                    }
                }
                // The map is stored only when at least one key found orphans that were not
                // deleted.
                if(!orphanedRowMap.isEmpty())
                {
                    diffMap.put(DBAnalyzerConstants.ORPHANED_ROW, orphanedRowMap);
                }
            }
        }
        catch (Exception ex)
        {
            // Any failure ends the checks for the remaining foreign keys of this table and is
            // logged at FINE only.
            logger.log(Level.FINE, "Exception occured while checking for abandoned rows in DB for table :: {0} | {1}",new Object[]{tableName ,ex});
        }
        finally
        {
            try {
                if(rs!=null){
                    rs.close();
                }
                if(stmt!=null){
                    stmt.close();
                }
            }
            catch(Exception ex){
                logger.log(Level.FINE, "Exception occured ",ex);
            }
        }
    }
    /**
     * Runs a row count on the table only to see whether the database can read it. A database error
     * is recorded as a corruption entry holding the driver's error code.
     */
    private void checkTableCorruption(String tablename, Map<String,Object> diffMap)
    {
        Statement stmt = null;ResultSet rs = null;
        try
        {
            String query = "SELECT COUNT(*) FROM "+tablename;
            stmt = connection.createStatement();
            // The count itself is never read; only a failure matters.
            rs = stmt.executeQuery(query);
        }
        catch(PSQLException e)
        {
            // This catch must come before the SQLException one, because PSQLException is a
            // subclass and would otherwise never be reached.
            diffMap.put(DBAnalyzerConstants.PGSQL_CORRUPTION, e.getErrorCode());
        }
        catch(SQLException e)
        {
            // Any other SQLException, including one from a missing table, is recorded under
            // MSSQL_CORRUPTION with its vendor error code.
            diffMap.put(DBAnalyzerConstants.MSSQL_CORRUPTION, e.getErrorCode());
        }
        catch (Exception ex)
        {
            // Non-SQL failures, such as an unusable connection object, are logged and not
            // reported.
            logger.log(Level.FINE, "Exception occured ",ex);
        }
        finally
        {
            try {
                if(rs!=null){
                    rs.close();
                }
                if(stmt!=null){
                    stmt.close();
                }
            }
            catch(Exception ex){
                logger.log(Level.FINE, "Exception occured ",ex);
            }
        }
    }
}
