/*
 * Compares the table definitions that three sources hold: the data-dictionary XML files, the
 * persistence layer's table details (TD) and the live database (DB). Mismatches are recorded per
 * table, written to logs, a report file and optional status tables. init loads settings and opens
 * the connection, checks whether DBAnalyzerStatus exists, then startDBAnalyzer either schedules
 * checkDB periodically or runs it once. checkDB fills the three case-insensitive definition maps,
 * classifies missing and stale tables itself, hands the maps to TDDiffFetcher for column and key
 * checks, then groups issues in writeIntoLogs. Every run shares the singleton's fields, so checkDB
 * clears the per-run maps at its end. A previous run whose status row was left at STATUS 2 is
 * resumed under its own ID, skipping the tables it already finished.
 */
package jdbc.dbanalyze;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import org.apache.commons.io.FileUtils;

/**
 * Single instance whose fields carry one analysis run's state; scheduled runs reuse the same
 * object and fields.
 */
public class DBAnalyzer {

    /**
     * Created in the constructor; the scheduled task sets it to null after each run and builds a
     * new one at the start of the next run.
     */
    private Logger logger;
    private DBAnalyzerUtil dbUtil = null; //NO I18N
    private DatabaseReader databaseReader = null; //NO I18N
    private Connection connection = null; //NO I18N
    private Properties dbProps = null; //NO I18N
    private Properties dbAnalyzerProps = null; //NO I18N
    private String dbServerName = ""; //NO I18N
    private boolean isPostgresDB = false; //NO I18N
    /**
     * Expected definitions keyed case-insensitively, so "IfRaw" and "IFRAW" share one entry:
     * bundled and module dictionaries plus clones made for dynamic archive tables; entries are
     * removed once a table-level issue or skip rule applies.
     */
    private Map<String, TableDefinition> tableDefinitionFromDD = new TreeMap<String,TableDefinition>(String.CASE_INSENSITIVE_ORDER); //NO I18N
    /**
     * Definitions reported by MetaDataUtil.getTableDefinitions, minus the same excluded names as
     * the dictionary map.
     */
    private Map<String, TableDefinition> tableDefinitionFromTD = new TreeMap<String,TableDefinition>(String.CASE_INSENSITIVE_ORDER); //NO I18N
    /**
     * Replaced in fetchTableDefinition by what DatabaseReader reads for the dictionary map's key
     * set.
     */
    private Map<String, TableDefinition> tableDefinitionFromDB = new TreeMap<String,TableDefinition>(String.CASE_INSENSITIVE_ORDER); //NO I18N
    /**
     * Names flagged as templates in the dictionaries; tableAnalysis never reports these as missing
     * or stale.
     */
    private Set<String> templateTablesSet = new HashSet<String>(); //NO I18N
    /**
     * Derived archive table name to the base table whose definition was cloned for it; unlike the
     * definition maps it is case-sensitive.
     */
    private Map<String,String> dynamicTablesMap = new TreeMap<String,String>(); //NO I18N
    private boolean skipDynamicTables = false;
    private boolean disableDBCorrection = false;
    private Properties dynamicTableProps = null;
    /**
     * Names removed from analysis when skipDynamicTables is on, filled by both dynamic-table
     * loaders.
     */
    private Set<String> skipDynamicTablesSet = new HashSet<String>(); //NO I18N
    private boolean stopDBServer = false;
    /**
     * Table name to a map of issue constant to remark; filled by addTableAnalysisIssues and passed
     * to TDDiffFetcher and dbUtil.updateTableStatus.
     */
    Map<String, Map<String, Object>> tableDiffMap = new TreeMap<String,Map<String,Object>>(String.CASE_INSENSITIVE_ORDER); //NO I18N
    /**
     * First time an issue was recorded for each table, kept only for its first issue.
     */
    Map<String, Timestamp> startTimeMap = new HashMap<String, Timestamp>(); //NO I18N
    /**
     * Status column name (TABLEANALYSISSTATUS, COLUMNSTATUS, ...) to the tables with an issue in
     * that group; a non-empty map triggers the report file.
     */
    private Map<String,Set<String>> diffvsTableObj = new HashMap<String,Set<String>>(); //NO I18N
    /**
     * ID of this run's DBAnalyzerStatus row, or of the previous unfinished row when a run is
     * resumed.
     */
    private long analyzerID;
    /**
     * Starts from construction time; replaced by the inserted or resumed row's NAME, and names the
     * folder the log files are moved into.
     */
    private String analyzerName = "DBAnalyzerStatus_"+new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Timestamp(System.currentTimeMillis())); //NO I18N
    /**
     * Tables that an unfinished previous run already analysed; read only while isLastScanCompleted
     * is false.
     */
    private Set<String> completedTablesSet = new HashSet<String>(); //NO I18N
    /**
     * False only when the newest DBAnalyzerStatus row has STATUS 2 and is resumed; the scheduled
     * task sets it back to true after the resumed run.
     */
    private boolean isLastScanCompleted = true;
    private boolean isStandalone = false;
    private boolean isDBAnalyzerTablePresent = false;
    private boolean isExternalCall = false;
    private boolean disableDBAudit = false;
    private boolean isPPMInvokedUsingGUI = false;
    private JFrame dbAnalyzerStatusFrame;
    private JProgressBar progressBar;
    private JTextArea progressText;
    /**
     * Lazily created by getInstance.
     */
    private static DBAnalyzer dbAnalyzer = null;
    /**
     * Single worker thread, so periodic runs never overlap and share the fields one at a time.
     */
    private static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Synchronized so concurrent first callers still get one instance.
     */
    public static synchronized DBAnalyzer getInstance() {
        if (dbAnalyzer != null) {
            return dbAnalyzer;
        }
        dbAnalyzer = new DBAnalyzer();
        return dbAnalyzer;
    }

    /**
     * The log folder is made before the logger because the file handler writes its rotating files
     * into it.
     */
    private DBAnalyzer() {
        dbUtil = new DBAnalyzerUtil();
        File file = new File(PureUtils.rootDir + "logs" + File.separator + "DBAnalyzer");
        if (!file.exists()) {
            file.mkdirs();
        }
        logger = getLogger("DBAnalyzer", PureUtils.rootDir + "logs" + File.separator + "DBAnalyzer" + File.separator + "DBAnalyzer_%g.txt", true); //NO I18N
        // On failure dbAnalyzerProps stays null, and initializeDBAnalyzerData then returns false,
        // so nothing runs.
        try {
            dbAnalyzerProps = dbUtil.getDBAnalyzerProps(PureUtils.rootDir + "conf" + File.separator + "DBAnalyzer.properties"); //NO I18N
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each property key names a table, and its value is "column,criteriaColumn"; the column's
     * values are table names added to the skip set. For key T with value "NAME,ENDTIME" and
     * doCurrentTableAnalysis true, the query is "SELECT NAME FROM T WHERE ENDTIME != -1". A value
     * without a comma makes the index 1 lookup throw, which fails the whole load.
     */
    private void loadModDynamicTablesListUsingQuery() throws Exception {
        dynamicTableProps = dbUtil.getDBAnalyzerProps(PureUtils.rootDir + "conf" + File.separator + "DynamicTables.properties");//NO I18N
        ResultSet rs = null;
        Statement stmt = null;
        try {
            // One statement serves every query; under JDBC each new executeQuery closes the
            // previous ResultSet, so only the last one is closed in finally.
            stmt = connection.createStatement();
            for(String tableName: dynamicTableProps.stringPropertyNames()) {
                String[] columnNames = dynamicTableProps.getProperty(tableName).split(",");
                String colName = columnNames[0];
                String criteriaCol = columnNames[1];
                String query = "SELECT "+ colName +" FROM "+tableName;
                if("true".equalsIgnoreCase(dbAnalyzerProps.getProperty("doCurrentTableAnalysis", "false"))) { // NO I18N
                    query = query +" WHERE "+ criteriaCol +" != -1";
                }
                rs = stmt.executeQuery(query);
                while (rs.next()) {
                    skipDynamicTablesSet.add(rs.getString(1).trim());
                }
            }
            // These three names are skipped whatever the file or the queries return.
            skipDynamicTablesSet.add("VACMVIEWTREEFAMILYTABLE");    //NO I18N
            skipDynamicTablesSet.add("Views");                      //NO I18N 
            skipDynamicTablesSet.add("WAAS_MetaTable");             //NO I18N 
        } catch(Exception ex) {
            throw new Exception("Exception occured while loading dynamic tables list ",ex);
        } finally {
            try {
                if(rs != null) {
                    rs.close();
                }
                if(stmt != null) {
                    stmt.close();
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reads every MetaTable row and derives the physical archive table name, records it against
     * its base table, and clones the base definition under that name so the later comparisons
     * expect the archive table too. Only archive names whose base definition exists are cloned or
     * considered for skipping; the mapping is recorded either way. A null column value makes trim
     * throw, which aborts the load.
     */
    private void loadDynamicTablesListUsingQuery() throws Exception {
        ResultSet rs = null;
        Statement stmt = null;
        TableDefinition archiveTableDefinition = new TableDefinition();
        try {
            String query = "SELECT ARCHIVETABLENAME, LOOKUPTABLENAME, ENDTIME FROM MetaTable";
            stmt = connection.createStatement();
            rs = stmt.executeQuery(query);
            while (rs.next()) {
                String archiveTableName = rs.getString(1).trim();
                String lookupTableName = rs.getString(2).trim();
                String endTime = rs.getString(3).trim();
                // Interface summary lookups yield two archives each. Lookup "IfHourly" with
                // archive "12" gives "IfHourlyRATE_12", cloned from IfHourlyRATE, and
                // "IfHourlySUM_12", cloned from IFRAW.
                if(lookupTableName.matches("(?i)IfHCHourly|IfHourly|IfDaily|IfHCDaily")) {  //NO I18N
                    String dynamicTableName = lookupTableName+"RATE" + "_" + archiveTableName;
                    dynamicTablesMap.put(dynamicTableName, lookupTableName+"RATE");
                    TableDefinition tableDefinition = tableDefinitionFromDD.get(lookupTableName+"RATE");
                    if(tableDefinition != null) {
                        archiveTableDefinition = (TableDefinition) tableDefinition.clone();
                        archiveTableDefinition.setTableName(dynamicTableName);
                        tableDefinitionFromDD.put(dynamicTableName, archiveTableDefinition);
                        // An ENDTIME other than "-1" marks a closed archive, which is skipped when
                        // skipDynamicTables is set.
                        if(skipDynamicTables && !endTime.equals("-1")) {
                            skipDynamicTablesSet.add(dynamicTableName); 
                        }
                    }
                    // The SUM name is built before lookupTableName is overwritten, so it still
                    // uses the original lookup, while the clone source becomes IFHCRAW for the HC
                    // variants and IFRAW otherwise.
                    dynamicTableName = lookupTableName+"SUM" + "_" + archiveTableName; 
                    lookupTableName = lookupTableName.matches("(?i)IfHCHourly|IfHCDaily") ? "IFHCRAW" : "IFRAW";    //NO I18N
                    dynamicTablesMap.put(dynamicTableName, lookupTableName);
                    tableDefinition = tableDefinitionFromDD.get(lookupTableName);
                    if(tableDefinition != null) {
                        archiveTableDefinition = (TableDefinition) tableDefinition.clone();
                        archiveTableDefinition.setTableName(dynamicTableName);
                        tableDefinitionFromDD.put(dynamicTableName, archiveTableDefinition);  
                        if(skipDynamicTables && !endTime.equals("-1")) {
                            skipDynamicTablesSet.add(dynamicTableName);
                        }
                    }
                } else {
                    // Raw lookups join with an underscore: "IfRaw" with archive "7" gives
                    // "IfRaw_7". Other archives get the lookup name prefixed unless they start
                    // with "Audit_" or already contain it: lookup "Foo" with "Bar" gives "FooBar",
                    // while "Foo_2" stays as is.
                    if(lookupTableName.matches("(?i)IfRaw|IfHCRaw")) {      //NO I18N
                        archiveTableName = lookupTableName + "_" + archiveTableName;
                    } else if(!archiveTableName.startsWith("Audit_") && archiveTableName.indexOf(lookupTableName) == -1) {  //NO I18N
                        archiveTableName = lookupTableName + archiveTableName;
                    }
                    dynamicTablesMap.put(archiveTableName, lookupTableName);
                    TableDefinition tableDefinition = tableDefinitionFromDD.get(lookupTableName);
                    if(tableDefinition != null) {
                        archiveTableDefinition = (TableDefinition) tableDefinition.clone();
                        archiveTableDefinition.setTableName(archiveTableName);
                        tableDefinitionFromDD.put(archiveTableName, archiveTableDefinition);
                        // Archives of the Event lookup are skipped even while still open.
                        if(skipDynamicTables && (!endTime.equals("-1")|| lookupTableName.equals("Event") )) {
                            skipDynamicTablesSet.add(archiveTableName);
                        }
                    }
                }
            }
            logger.log(Level.FINEST, "Dynamic Tables Map :: "+dynamicTablesMap);            //NO I18N
        } catch(Exception ex) {
            throw new Exception("Exception occured while loading dynamic tables list ",ex);
        } finally {
            try {
                if(rs != null) {
                    rs.close();
                }
                if(stmt != null) {
                    stmt.close();
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Writes one block per status column with its table list and count into a new report file
     * named from the current month, day and time. Write failures are only logged; only the final
     * close can throw to checkDB.
     */
    private void createDiffFile() throws Exception {
        BufferedWriter bufferedWriter = null;
        try {
            String fileName = PureUtils.rootDir + File.separator + "logs" + File.separator + "DBAnalyzer" + File.separator + "DBAnalyzer_Report_" + new SimpleDateFormat("MMMd_HHmmss").format(new Date())+".txt"; //NO I18N
            File diffFile = new File(fileName);
            diffFile.createNewFile();
            bufferedWriter = new BufferedWriter(new FileWriter(diffFile));
            for (Entry<String, Set<String>> entry : diffvsTableObj.entrySet()) {
                bufferedWriter.write("***************************************************************************************************");
                bufferedWriter.newLine();
                bufferedWriter.write("Issue Type - " + entry.getKey());
                bufferedWriter.newLine();
                bufferedWriter.write("Table List - " + entry.getValue());
                bufferedWriter.newLine();
                bufferedWriter.write("Affected Table Count - " + entry.getValue().size());
                bufferedWriter.newLine();
                bufferedWriter.write("***************************************************************************************************");
                bufferedWriter.newLine();
            }
            bufferedWriter.flush();
            logger.log(Level.INFO, "Diff exists. Diff report is created and placed in {0}", diffFile.getAbsolutePath()); //NO I18N
            System.out.println("Diff exists. Diff report is created and placed in " + diffFile.getAbsolutePath()); //NO I18N  
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception occured while writing diff to file", ex);
        } finally {
            if (bufferedWriter != null) {
                bufferedWriter.close();
            }
        }
    }

    /**
     * Moves every plain file in logs/DBAnalyzer into a subfolder named analyzerName, replacing
     * same-named files, then copies that subfolder to conf/DBAnalyzer. It runs after checkDB has
     * closed the log handlers, so the current run's logs are among the files moved. Subfolders
     * from earlier runs are left in place.
     */
    private void moveAndCopyLogs() {
        File srcDir = new File(PureUtils.rootDir + "logs" + File.separator + "DBAnalyzer");
        if(srcDir.isDirectory()) {
            File destDir = new File(PureUtils.rootDir + "logs" + File.separator + "DBAnalyzer" + File.separator + analyzerName);
            if(!destDir.exists()) {
                destDir.mkdirs();
            }
            File[] fileList = srcDir.listFiles();
            for(int i=0; i<fileList.length; i++) {
                if(fileList[i].isFile()) {
                    try {
                        Files.move(Paths.get(fileList[i].getPath()), Paths.get(PureUtils.rootDir + "logs" + File.separator + "DBAnalyzer" + File.separator + analyzerName + File.separator + fileList[i].getName()), 
                                   StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException e) {
                        logger.log(Level.INFO, "Exception occured while trying to move the DBAnalyzer logs file ", e);
                    }
                }
            }
            try {
                FileUtils.copyDirectory(destDir, new File(PureUtils.rootDir + "conf" + File.separator + "DBAnalyzer" + File.separator + analyzerName));
            } catch (IOException e) {
                logger.log(Level.INFO, "Exception occured while trying to copy the DBAnalyzer logs file ", e);
            }
        }
    }

    /**
     * Keeps the nine newest run folders under logs/DBAnalyzer and conf/DBAnalyzer. Folders are
     * named DBAnalyzerStatus_yyyyMMdd_HHmmss, so reverse path order puts the newest first and
     * every index from 9 on is deleted: with 12 folders, the 3 oldest go. Plain files are ignored
     * by the filter.
     */
    private void removeOldLogs() {
        logger.log(Level.INFO, "Going to remove old logs under logs/DBAnalyzer & conf/DBAnalyzer");
        String[] srcPath = {PureUtils.rootDir + "logs" + File.separator + "DBAnalyzer", PureUtils.rootDir + "conf" + File.separator + "DBAnalyzer"};
        for(int i = 0; i < srcPath.length; i++) {
            File srcDir = new File(srcPath[i]);
            if(srcDir.isDirectory()) {
                File[] fileList = srcDir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        return file.isDirectory();
                    }
                });
                Arrays.sort(fileList, Collections.reverseOrder());
                for(int length = 9; length < fileList.length; length++) {
                    try {
                        FileUtils.deleteDirectory(fileList[length]);
                    } catch(IOException e) {
                        logger.log(Level.INFO, "Exception occured while trying to delete the folder ", e);
                    }
                }
            }
        }
    }
    /**
     * Returns the table names already stored for analyzerID, or an empty set on any failure.
     */
    private Set<String> getDumpTableSet() {
        logger.log(Level.INFO, "DBAnalyzer.getDumpTableSet() :: Going to fetch the table list from the previous dump");
        Set<String> dumpTableSet = new HashSet<String>();
        try {
            Criteria idCrit = new Criteria(new Column("DBAnalyzerTableStatus", "ANALYZERID"), analyzerID, QueryConstants.EQUAL);
            DataObject dataObj = DataAccess.get("DBAnalyzerTableStatus", idCrit);
            Iterator<Row> itr = dataObj.getRows("DBAnalyzerTableStatus");
            while(itr.hasNext()) {
                Row r = itr.next();
                dumpTableSet.add((String) r.get("TABLENAME"));
            }
        } catch(Exception e) {
            logger.log(Level.INFO, "Exception occured while trying to fetch the dumped table list ", e);
        }
        return dumpTableSet;
    }

    /**
     * Adds one DBAnalyzerTableStatus row per name under analyzerID, so dbUtil.updateTableStatus
     * later has rows for this run. When resuming, names already stored for the same ID are skipped
     * so no table gets a second row. If the add fails, no row from this batch is stored and the
     * error is only logged.
     */
    private void dumpTableNames(Set<String> tableNameSet) {
        DataObject dataObj;
        Set<String> dumpTableSet = new HashSet<String>();
        if (!isLastScanCompleted) {
            dumpTableSet = getDumpTableSet();
        }
        try {
            dataObj = DataAccess.constructDataObject();
            for (String tableName : tableNameSet) {
                if(!dumpTableSet.contains(tableName)) {
                    Row row = new Row("DBAnalyzerTableStatus");
                    row.set("TABLENAME", tableName);
                    row.set("ANALYZERID",analyzerID);
                    dataObj.addRow(row);
                }
            }
            DataAccess.add(dataObj);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while dumping tables in DBAnalyzerTableStatus ", e);
        } finally {
            // Only the local lookup set is cleared; the caller's set is left untouched.
            if(!dumpTableSet.isEmpty()) {
                dumpTableSet.clear();
                dumpTableSet = null;
            }
        }
    }

    /**
     * Returns BUILD_NUMBER from the given properties file, or null when the file cannot be read or
     * lacks the key.
     */
    private String getBuildNumber(String fileName) {
        String buildNumber = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(fileName);
            Properties prop = new Properties();
            prop.load(fis);
            buildNumber = prop.getProperty("BUILD_NUMBER");
        } catch(Exception ex) {
            ex.printStackTrace();
            logger.log(Level.INFO, "Unable to get OpManager Version.");
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return buildNumber;
    }

    /**
     * Prunes the oldest status row when more than nine exist, then inserts this run's row and
     * reads back its ID and NAME. Each call removes at most one row: with 10 rows the lowest ID
     * goes, leaving 9, and the insert brings it back to 10. Any failure after pruning, including a
     * missing build number that makes parseLong throw, is logged and leaves analyzerID unchanged.
     */
    private void updateDBAnalyzerStatus(Timestamp dateTime) {
        try {
            logger.log(Level.INFO, "Entered into DBAnalyzer.updateDBAnalyzerStatus()");
            Statement stmt = null;
            try {
                String query = "Delete from DBAnalyzerStatus where ID = (Select min(ID) from DBAnalyzerStatus) and (Select count(ID) from DBAnalyzerStatus) > 9";    //NO I18N
                stmt = connection.createStatement();
                stmt.executeUpdate(query);
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception occured while trying to remove the stale entries ", e);
            } finally {
                try {
                    if(stmt != null) {
                        stmt.close();
                    }
                } catch(Exception e) {
                    logger.log(Level.INFO, "Exception occured while trying to remove the stale entries ", e);                    
                }
            }
            DataObject dataObj = DataAccess.constructDataObject();
            Row row = new Row("DBAnalyzerStatus");
            // NAME follows the same pattern as analyzerName, so it also names the log folder this
            // run is archived into.
            row.set("NAME", "DBAnalyzerStatus_"+new SimpleDateFormat("yyyyMMdd_HHmmss").format(dateTime));
            Long buildNumber = Long.parseLong(getBuildNumber(FileConstants.ABOUT_PROPERTIES));
            row.set("BUILDNUMBER", buildNumber);
            // Every server other than PostgreSQL is recorded as MSSQL.
            String dbType = isPostgresDB ? "POSTGRESQL" : "MSSQL";
            row.set("DBTYPE", dbType);
            row.set("DBSIZE", -1);
            row.set("STARTTIME", dateTime);
            dataObj.addRow(row);
            DataAccess.add(dataObj);
            // The ID is taken from the row in the same data object after the add.
            Row dbAnalyzerRow =  dataObj.getFirstRow("DBAnalyzerStatus");
            analyzerID = Long.valueOf(dbAnalyzerRow.get("ID").toString());
            analyzerName = dbAnalyzerRow.get("NAME").toString();
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occured while updating DBAnalyzerStatus table ", e);
        }
    }

    /**
     * Checks each MetaTable row whose lookup is "Audit" against the OPMAudit definition. Archives
     * whose columns differ are dropped and removed from MetaTable. Matching ones are switched to
     * OPMAudit and given a close time. It runs before fetchTableDefinition, so the dynamic-table
     * loader sees the corrected MetaTable. If any column check throws, the loop ends and no
     * archive is dropped or updated.
     */
    private void doAuditTableHealthCheck() {
        logger.log(Level.INFO, "DBAnalyzer.doAuditTableHealthCheck() :: Going to Audit table health w.r.t OPM only");
        Set<String> auditTableSet = new HashSet<String>();
        Set<String> issueTableSet = new HashSet<String>();
        try {
            TableDefinition opmAuditTableDefn = MetaDataUtil.getTableDefinitionByName("OPMAudit");
            List<String> opmAuditTableColumns = opmAuditTableDefn.getColumnNames();
            SelectQueryImpl sq = new SelectQueryImpl(new Table("MetaTable"));
            sq.addSelectColumn(new Column("MetaTable", "*"));
            Criteria lookupTableCriteria = new Criteria(new Column("MetaTable", "LOOKUPTABLENAME"), "Audit", QueryConstants.EQUAL);    //NO I18N
            sq.setCriteria(lookupTableCriteria);
            DataObject dataObj = DataAccess.get(sq);
            Iterator<Row> itr = dataObj.getRows("MetaTable");
            while(itr.hasNext()) {
                Row r = itr.next();
                String archiveTableName = (String) r.get("ARCHIVETABLENAME");
                // checkColumnMisMatch returns true when the column sets match. An archive missing
                // from the database yields no columns, so it lands in the issue set and loses its
                // MetaTable row.
                if(!checkColumnMisMatch(opmAuditTableColumns, archiveTableName)) {
                    issueTableSet.add(archiveTableName);
                } else {
                    auditTableSet.add(archiveTableName);
                }
            }
            if(!issueTableSet.isEmpty()) {
                logger.log(Level.INFO, "DBAnalyzer.doAuditTableHealthCheck() :: Issue tables set w.r.t Audit {0}", issueTableSet);
                dropAuditTable(issueTableSet);
            }
            if(!auditTableSet.isEmpty()) {
                logger.log(Level.INFO, "DBAnalyzer.doAuditTableHealthCheck() :: Going to update lookuptablename and endtime for {0}", auditTableSet);
                updateLookUpTableForAudit(auditTableSet);
                updateEndTimeForAudit(auditTableSet);
            }
        } catch(Exception e) {
            logger.log(Level.INFO, "DBAnalyzer.doAuditTableHealthCheck() :: Exception occured while checking Audit table health w.r.t OPM only ", e);
        }
    }

    /**
     * Column names are upper-cased and compared as sets, so order and case do not matter: OPMAudit
     * [ID, TIME] and database [time, id] match. The table name is lower-cased because PostgreSQL
     * stores unquoted identifiers in lower case.
     */
    private boolean checkColumnMisMatch(List<String> opmAuditTableColumns, String archiveTableName) throws Exception {
        logger.log(Level.INFO, "DBAnalyzer.checkColumnMisMatch() :: Checking column mismatch for the table {0}", archiveTableName);
        ResultSet rs = null;
        Statement stmt = null;
        List<String> columnList = new ArrayList<String>();
        try {
            // The archive's columns in the current schema must be OPMAudit's, in any order. A failed
            // lookup is thrown, so that no archive is dropped on it.
            String query = "select column_name from information_schema.columns where table_name = '"+ archiveTableName.toLowerCase() +"' and table_schema = "+ (isPostgresDB ? "current_schema()" : "schema_name()");    //NO I18N
            stmt = connection.createStatement();
            rs = stmt.executeQuery(query);
            while(rs.next()) {
                columnList.add(rs.getString(1).toUpperCase());
            }
            return new HashSet<String>(columnList).equals(new HashSet<String>(opmAuditTableColumns));
        } catch (Exception ex) {
            logger.log(Level.INFO, "DBAnalyzer.checkColumnMisMatch() :: Eception occured while checking column mismatch for Audit tables ", ex);
            throw ex;
        } finally {
            try {
                if(rs != null) {
                    rs.close();
                }
                if(stmt != null) {
                    stmt.close();
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Finds which of the names exist as tables in the configured catalog and drops those in one
     * statement. It then deletes the MetaTable rows for every name, existing or not. With
     * {Audit_1, Audit_2}, the IN list becomes ('audit_1', 'audit_2'). A failed drop skips the
     * MetaTable delete, since both are in one try block.
     */
    private void dropAuditTable(Set<String> issueTableSet) {
        Statement stmt = null;
        ResultSet rs = null;
        try {
            logger.log(Level.INFO, "DBAnalyzer.dropAuditTable() :: Going to drop {0} tables[if exist in DB] and remove entries in MetaTable", issueTableSet);
            Set<String> existingTableSet = new HashSet<String>();
            String tables = String.join("', '", issueTableSet);
            String query = "select table_name from information_schema.tables where table_name in ('"+ tables.toLowerCase() +"') and table_catalog = '"+ dbProps.getProperty("dbName") +"'"; //NO I18N
            stmt = connection.createStatement();
            rs = stmt.executeQuery(query);
            while(rs.next()) {
                existingTableSet.add(rs.getString(1));
            }
            if(!existingTableSet.isEmpty()) {
                query = "drop table "; //NO I18N
                tables = String.join(",", existingTableSet);
                query = query + tables;
                stmt.executeUpdate(query);
            }
            DeleteQuery del = new DeleteQueryImpl("MetaTable");
            del.setCriteria(new Criteria(new Column("MetaTable", "ARCHIVETABLENAME"), issueTableSet.toArray(new String[issueTableSet.size()]), QueryConstants.IN));    //NO I18N
            DataAccess.delete(del);
        } catch (Exception ex) {
            logger.log(Level.INFO, "DBAnalyzer.dropAuditTable() :: Eception occured while trying to drop / remove entries of {0}", issueTableSet);
            ex.printStackTrace();
        } finally {
            try {
                if(rs != null) {
                    rs.close();
                }
                if(stmt != null) {
                    stmt.close();
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Only rows that still have lookup "Audit" are changed, so a second call is harmless.
     */
    private void updateLookUpTableForAudit(Set<String> auditTableSet) {
        try {
            logger.log(Level.INFO, "DBAnalyzer.updateLookUpTableForAudit() :: Going to update LOOKUPTABLENAME in MetaTable table for Audit tables");
            UpdateQuery updateQuery = new UpdateQueryImpl("MetaTable");
            updateQuery.setUpdateColumn("LOOKUPTABLENAME", "OPMAudit");
            Criteria archiveTableCriteria = new Criteria(new Column("MetaTable", "ARCHIVETABLENAME"), auditTableSet.toArray(new String[auditTableSet.size()]), QueryConstants.IN);  //NO I18N
            Criteria lookupTableCriteria =  new Criteria(new Column("MetaTable", "LOOKUPTABLENAME"), "Audit", QueryConstants.EQUAL);    //NO I18N
            Criteria andCrit = archiveTableCriteria.and(lookupTableCriteria);
            updateQuery.setCriteria(andCrit);
            DataAccess.update(updateQuery);
        } catch(Exception e) {
            logger.log(Level.INFO, "DBAnalyzer.updateLookUpTableForAudit() :: Exception occured while updating LOOKUPTABLENAME in MetaTable table for Audit tables ", e);
        }
    }

    /**
     * ENDTIME becomes the current epoch milliseconds only where it is still -1, so archives
     * already closed keep their time. Closed archives are then treated as skippable by
     * loadDynamicTablesListUsingQuery.
     */
    private void updateEndTimeForAudit(Set<String> auditTableSet) {
        try {
            logger.log(Level.INFO, "DBAnalyzer.updateEndTimeForAudit() :: Going to update ENDTIME in MetaTable table for Audit tables");
            long endtime = System.currentTimeMillis();
            UpdateQuery updateQuery = new UpdateQueryImpl("MetaTable");
            updateQuery.setUpdateColumn("ENDTIME", endtime);
            Criteria archiveTableCriteria = new Criteria(new Column("MetaTable", "ARCHIVETABLENAME"), auditTableSet.toArray(new String[auditTableSet.size()]), QueryConstants.IN);                      //NO I18N
            Criteria endTimeCriteria =  new Criteria(new Column("MetaTable", "ENDTIME"), "-1", QueryConstants.EQUAL);    //NO I18N
            Criteria andCrit = archiveTableCriteria.and(endTimeCriteria);
            updateQuery.setCriteria(andCrit);
            DataAccess.update(updateQuery);
        } catch(Exception e) {
            logger.log(Level.INFO, "DBAnalyzer.updateEndTimeForAudit() :: Exception occured while updating ENDTIME in MetaTable table for Audit tables ", e);
        }
    }

    /**
     * The run counts as a success when none of its DBAnalyzerTableStatus rows has any of the eight
     * status columns equal to "1". The status row then gets ENDTIME now and STATUS "0" on success
     * or "1" otherwise. Since STATUS is no longer 2, the next start does not resume this run.
     */
    private void updateDBAnalyzerEndStatus() {
        try {
            logger.log(Level.INFO, "Entered into DBAnalyzer.updateDBAnalyzerEndStatus()");
            boolean isSuccess = false;
            Criteria idCrit = new Criteria(new Column("DBAnalyzerTableStatus", "ANALYZERID"), analyzerID, QueryConstants.EQUAL);
            Criteria tableStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "TABLEANALYSISSTATUS"), "1", QueryConstants.EQUAL);
            Criteria colStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "COLUMNSTATUS"), "1", QueryConstants.EQUAL);
            Criteria pkStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "PRIMARYKEYSTATUS"), "1", QueryConstants.EQUAL);
            Criteria fkStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "FOREIGNKEYSTATUS"), "1", QueryConstants.EQUAL);
            Criteria ukStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "UNIQUEKEYSTATUS"), "1", QueryConstants.EQUAL);
            Criteria indStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "INDEXSTATUS"), "1", QueryConstants.EQUAL);
            Criteria dupStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "DUPLICATEROWSTATUS"), "1", QueryConstants.EQUAL);
            Criteria orpStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "ORPHANEDROWSTATUS"), "1", QueryConstants.EQUAL);
            Criteria orCrit = tableStatCrit.or(colStatCrit).or(pkStatCrit).or(fkStatCrit).or(ukStatCrit).or(indStatCrit).or(dupStatCrit).or(orpStatCrit);
            Criteria andCrit = idCrit.and(orCrit);
            DataObject dataObj = DataAccess.get("DBAnalyzerTableStatus", andCrit);
            Iterator<Row> itr = dataObj.getRows("DBAnalyzerTableStatus");
            if(!itr.hasNext()) {
                isSuccess = true;
            }
            UpdateQuery updateQuery = new UpdateQueryImpl("DBAnalyzerStatus");
            updateQuery.setUpdateColumn("ENDTIME", new Timestamp(System.currentTimeMillis()));
            updateQuery.setUpdateColumn("STATUS", isSuccess ? "0" : "1");
            Criteria updateCriteria = new Criteria(new Column("DBAnalyzerStatus", "ID"), analyzerID, QueryConstants.EQUAL);
            updateQuery.setCriteria(updateCriteria);
            DataAccess.update(updateQuery);
            logger.log(Level.INFO, "Overrall status for the Analyzer :: {0} | AnalyzerID :: {1} | Status - isSuccess :: {2}", new Object[] {analyzerName, analyzerID, isSuccess});
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while updating the completion status in DBAnalyzerStatus table ", e);
        }
    }

    /**
     * Fills the three definition maps in a fixed order. Dictionaries first, then the dynamic
     * archive clones, which need their base definitions already loaded. Then TD, and last the
     * database read restricted to the dictionary map's keys, which by then include the archive
     * names. Any failure is rethrown wrapped, which ends checkDB before comparing.
     */
    private void fetchTableDefinition() throws Exception {
        try {
            logger.log(Level.INFO,"Fetching table definition from data-dictionary...");
            System.out.println("Fetching table definition from data-dictionary...");
            progressValueAndText(5, "Fetching table definition from data-dictionary");
            List<TableDefinition> tableDefinitionDDList = new ArrayList<TableDefinition>();
            URL persDDURL = DataDictionary.class.getResource("conf/data-dictionary.xml");
            DataDictionary persDD = DataDictionaryParser.getDataDictionary(persDDURL);
            tableDefinitionDDList.addAll(persDD.getTableDefinitions());
            URL metaDDURL = DataDictionary.class.getResource("conf/meta-dd.xml");
            DataDictionary metaDD = DataDictionaryParser.getDataDictionary(metaDDURL);
            tableDefinitionDDList.addAll(metaDD.getTableDefinitions());
            Set<String> moduleSet = MetaDataUtil.getAllModuleNames();
            Iterator<String> moduleNames = moduleSet.iterator();
            while(moduleNames.hasNext()) {
                String moduleName = moduleNames.next();
                File dataDictionary = new File(PureUtils.rootDir+"conf"+File.separator+moduleName+File.separator+"data-dictionary.xml");
                if(dataDictionary.exists()) {
                    DataDictionary dd = DataDictionaryParser.getDataDictionary(dataDictionary.toURL());
                    tableDefinitionDDList.addAll(dd.getTableDefinitions());
                }
            }
            // A later definition replaces an earlier one of the same name, case-insensitively, so
            // module dictionaries override the bundled ones read before them.
            for(TableDefinition tableDefinition : tableDefinitionDDList) {
                String tableName = tableDefinition.getTableName();
                // Names ending in _pidx never enter the map, but their template flag is still
                // recorded below.
                if(!tableName.toLowerCase().endsWith("_pidx")) {
                    tableDefinitionFromDD.put(tableName, tableDefinition);

                }
                if(tableDefinition.isTemplate()) {
                    templateTablesSet.add(tableName);
                }
            }
            // These tables are left out of the comparison entirely; the same names are removed
            // from the TD map below.
            tableDefinitionFromDD.remove("AdventNetErrorCode"); //NO I18N
            tableDefinitionFromDD.remove("MySQLErrorCode");     //NO I18N
            tableDefinitionFromDD.remove("OracleErrorCode");    //NO I18N
            tableDefinitionFromDD.remove("MsSQLErrorCode");     //NO I18N
            tableDefinitionFromDD.remove("PgSQLErrorCode");     //NO I18N
            tableDefinitionFromDD.remove("ModuleStartStopProcessor"); //NO I18N

            loadDynamicTablesListUsingQuery();
            logger.log(Level.INFO,"Fetching table definition from table details...");       
            System.out.println("Fetching table definition from table details...");
            progressValueAndText(10, "Fetching table definition from table details");
            List<TableDefinition> tableDefinitionTDList = MetaDataUtil.getTableDefinitions();
            for(TableDefinition tableDefinition : tableDefinitionTDList) {
                String tableName = tableDefinition.getTableName();
                if(!tableName.toLowerCase().endsWith("_pidx")) {
                    tableDefinitionFromTD.put(tableName, tableDefinition);
                }         
            }
            tableDefinitionFromTD.remove("AdventNetErrorCode"); //NO I18N
            tableDefinitionFromTD.remove("MySQLErrorCode");     //NO I18N
            tableDefinitionFromTD.remove("OracleErrorCode");    //NO I18N
            tableDefinitionFromTD.remove("MsSQLErrorCode");     //NO I18N
            tableDefinitionFromTD.remove("PgSQLErrorCode");     //NO I18N
            tableDefinitionFromTD.remove("ModuleStartStopProcessor"); //NO I18N
            logger.log(Level.INFO,"Fetching table definition from database...");
            System.out.println("Fetching table definition from database...");
            progressValueAndText(20, "Fetching table definition from database");
            // DatabaseReader gets the current map, but the field is then replaced by the map it
            // returns.
            databaseReader = new DatabaseReader(connection, isPostgresDB, tableDefinitionFromDB);
            tableDefinitionFromDB = databaseReader.getTablesDetailsFromDB(tableDefinitionFromDD.keySet());
            logger.log(Level.INFO, "No. of tableDefinitionFromDD : Primary fetching -> {0}", tableDefinitionFromDD.size());
            logger.log(Level.INFO, "No. of tableDefinitionFromTD : Primary fetching -> {0}", tableDefinitionFromTD.size());
            logger.log(Level.INFO, "No. of tableDefinitionFromDB : Primary fetching -> {0}", tableDefinitionFromDB.size());
            logger.log(Level.INFO, "templateTablesSet from data-dictionary -> {0}", templateTablesSet);
        } catch (Exception e) {
            throw new Exception("DBAnalyzer.fetchTableDefinition() :: Exception occured while trying to fetch table definition", e);
        }
    }

    /**
     * Records one issue for each name and removes those tables from the dictionary map. Lower-case
     * names from the dictionary side are mapped back to their dictionary spelling, so "alerts"
     * becomes "Alerts". Stale names are passed with a null map and stay lower case, since they
     * have no dictionary entry.
     */
    private void addTableAnalysisIssues(Set<String> issueSet, Map<String, String> tableNameMapFromDD, String issueType, String issueStr) {
        Iterator<String> tableNameItr = issueSet.iterator();
        while(tableNameItr.hasNext()) {
            String tableName = tableNameItr.next();
            if(tableNameMapFromDD != null) {
                tableName = tableNameMapFromDD.get(tableName);
            }
            Map<String,Object> diffMap = new TreeMap<String,Object>();
            if(tableDiffMap.get(tableName) != null) {
                diffMap = tableDiffMap.get(tableName);
            }
            diffMap.put(issueType, issueStr);
            tableDiffMap.put(tableName, diffMap);
            if(startTimeMap.get(tableName) == null) {
                startTimeMap.put(tableName, new Timestamp(System.currentTimeMillis()));
            }
        }
        // Tables with a table-level issue are removed from the dictionary map so the later
        // column/key analysis skips them. Each is removed through the map, so lower-case names
        // match because the map is case-insensitive.
        for(String tableName : issueSet) {
            tableDefinitionFromDD.remove(tableName);
        }
    }

    /**
     * Classifies every dictionary table, lower-cased, by where it exists. Templates are never
     * reported; tables present in both TD and DB are fine. Those only in DB are missing in TD,
     * those only in TD are missing in DB, and those in neither are missing in both. Names still
     * left in the two stale sets afterwards exist in TD or DB without a dictionary entry.
     * Skip-listed dynamic tables, and on resume already completed tables, are then removed from
     * the stale sets.
     */
    private void tableAnalysis() {
        progressValueAndText(35, "Table Analysis in progress");
        Map<String, String> tableNameMapFromDD = new HashMap<String, String>();
        for (Entry<String, TableDefinition> entry : tableDefinitionFromDD.entrySet()) {
            tableNameMapFromDD.put(entry.getKey().toLowerCase(), entry.getKey());
        }
        Set<String> staleTablesInTD = new HashSet<String>();
        for (Entry<String, TableDefinition> entry : tableDefinitionFromTD.entrySet()) {
            staleTablesInTD.add(entry.getKey().toLowerCase());
        }
        Set<String> staleTablesInDB = new HashSet<String>();
        for (Entry<String, TableDefinition> entry : tableDefinitionFromDB.entrySet()) {
            staleTablesInDB.add(entry.getKey().toLowerCase());
        }
        Set<String> tablesMissingInTD = new HashSet<String>();
        Set<String> tablesMissingInDB = new HashSet<String>();
        Set<String> tempTemplateTableSet = new HashSet<String>();
        Iterator<String> templateTableItr = templateTablesSet.iterator();
        while(templateTableItr.hasNext()) {
            tempTemplateTableSet.add(templateTableItr.next().toLowerCase());
        }
        Set<String> tempDynamicTableSet = new HashSet<String>();
        Iterator<String> dynamicTableItr = skipDynamicTablesSet.iterator();
        while(dynamicTableItr.hasNext()) {
            tempDynamicTableSet.add(dynamicTableItr.next().toLowerCase());
        }
        for(Entry<String, String> entry : tableNameMapFromDD.entrySet()) {
            String tableName = entry.getKey();
            // Template tables are taken out of both stale sets, so their TD or DB entries are not
            // reported as stale.
            if(tempTemplateTableSet.contains(tableName)) {
                staleTablesInTD.remove(tableName);
                staleTablesInDB.remove(tableName);
            }
            else if(staleTablesInTD.contains(tableName) && staleTablesInDB.contains(tableName)) {
                staleTablesInTD.remove(tableName);
                staleTablesInDB.remove(tableName);
            }
            else if (!staleTablesInTD.contains(tableName) && staleTablesInDB.contains(tableName)) {
                tablesMissingInTD.add(tableName);
                staleTablesInDB.remove(tableName);
            }
            else if (staleTablesInTD.contains(tableName) && !staleTablesInDB.contains(tableName)) {
                tablesMissingInDB.add(tableName);
                staleTablesInTD.remove(tableName);
            }
            else if (!staleTablesInTD.contains(tableName) && !staleTablesInDB.contains(tableName)) {
                tablesMissingInTD.add(tableName);
                tablesMissingInDB.add(tableName);
            }
        }
        staleTablesInTD.removeAll(tempDynamicTableSet);
        staleTablesInDB.removeAll(tempDynamicTableSet);
        if(!tempTemplateTableSet.isEmpty()) {
            tempTemplateTableSet.clear();
        }
        if(!tempDynamicTableSet.isEmpty()) {
            tempDynamicTableSet.clear();
        }
        tempTemplateTableSet = null;
        tempDynamicTableSet = null;
        // On resume, tables that the earlier run finished are not reported as stale again.
        if(!isLastScanCompleted) {
            logger.log(Level.INFO, "TableAnalysis : Going to remove the entries that are marked as stale which was actually analyzed earlier");
            Set<String> tempCompletedTableSet = new HashSet<String>();
            Iterator<String> completedTableItr = completedTablesSet.iterator();
            while(completedTableItr.hasNext()) {
                tempCompletedTableSet.add(completedTableItr.next().toLowerCase());
            }
            if(!tempCompletedTableSet.isEmpty()) {
                staleTablesInTD.removeAll(tempCompletedTableSet);
                staleTablesInDB.removeAll(tempCompletedTableSet);
                tempCompletedTableSet.clear();
            } 
            if(tempCompletedTableSet != null) {
                tempCompletedTableSet = null;
            }
        }
        logger.log(Level.INFO, "TableAnalysis : StaleTableEntries in TD -> {0}", staleTablesInTD);
        logger.log(Level.INFO, "TableAnalysis : StaleTableEntries in DB -> {0}", staleTablesInDB);
        Set<String> staletableNameSet = new HashSet<String>();
        staletableNameSet.addAll(staleTablesInTD);
        staletableNameSet.addAll(staleTablesInDB);
        // Stale names also get status rows, so their issues can be stored under this run's ID.
        if(isDBAnalyzerTablePresent && !staletableNameSet.isEmpty()) {
            logger.log(Level.INFO, "DBAnalyzer.dumpTableNames() :: Going to dump the stale table list into DBAnalyzerTableStatus");
            dumpTableNames(staletableNameSet);
        }
        addTableAnalysisIssues(tablesMissingInTD, tableNameMapFromDD, DBAnalyzerConstants.TABLE_MISSING_IN_TD, "TABLE_MISSING_IN_TD");  //NO I18N  
        addTableAnalysisIssues(tablesMissingInDB, tableNameMapFromDD, DBAnalyzerConstants.TABLE_MISSING_IN_DB, "TABLE_MISSING_IN_DB");  //NO I18N
        addTableAnalysisIssues(staleTablesInTD, null, DBAnalyzerConstants.STALE_TABLE_ENTRY_TD, "STALE_TABLE_ENTRY_TD");   //NO I18N
        addTableAnalysisIssues(staleTablesInDB, null, DBAnalyzerConstants.STALE_TABLE_ENTRY_DB, "STALE_TABLE_ENTRY_DB");   //NO I18N
    }

    /**
     * Adds each non-blank line as it stands, untrimmed; a missing file leaves the set unchanged.
     * writeIntoLogs checks the skip list against lower-cased table names, so entries there must be
     * lower case to take effect.
     */
    private void readTablesFromFile(File file, HashSet<String> tableList) {
        BufferedReader br = null;
        try {
            if(file.exists()) {
                String tblName;
                br = new BufferedReader(new FileReader(file));
                while((tblName = br.readLine()) != null) {
                    if(!"".equals(tblName.trim())) {
                        tableList.add(tblName);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while parsing "+file.getName()+" txt file..", e);
        } finally {
            try {
                if(br != null) {
                    br.close();
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception while closing DDModifiedTables txt file..", e);
            }
        }
    }

    /**
     * Groups every issue whose remark is not "skipped" by status column into diffvsTableObj and
     * logs each table's issues. With isExternalCall, it also collects "table=STATUSCOLUMN" lines
     * for a dbhealthtables.err file. With the isPPM system property, it reads patch files that
     * narrow which issues go into that file and which tables are skipped.
     */
    private void writeIntoLogs() {
        String errorTableNames = "";
        HashSet<String> errorListSet = new HashSet<String>(); 
        Map<String, HashSet<String>> errorColMap = new HashMap<String, HashSet<String>>();
        HashSet<String> errorTableList = new HashSet<String>();      
        HashSet<String> skipTableList = new HashSet<String>();

        // These constants are the only issue types that can reach the error file under isPPM;
        // others are still grouped and logged.
        if(Boolean.getBoolean("isPPM")) {
            errorListSet.add(DBAnalyzerConstants.TABLE_MISSING_IN_TD);
            errorListSet.add(DBAnalyzerConstants.TABLE_MISSING_IN_DB);
            errorListSet.add(DBAnalyzerConstants.PGSQL_CORRUPTION);
            errorListSet.add(DBAnalyzerConstants.MSSQL_CORRUPTION);
            errorListSet.add(DBAnalyzerConstants.COLUMN_SIZE_MISMATCH_IN_TD);
            errorListSet.add(DBAnalyzerConstants.COLUMN_SIZE_MISMATCH_IN_DB);
            errorListSet.add(DBAnalyzerConstants.COLUMN_SIZE_MISMATCH_IN_TD_DB);
            errorListSet.add(DBAnalyzerConstants.ORPHANED_ROW);
            // Patch files live under server.dir/Patch/<patchversion>/<context>/PreInstall/conf,
            // built from system properties.
            String patchDir = System.getProperty("server.dir") + File.separator + "Patch" + File.separator + System.getProperty("patchversion") + File.separator + System.getProperty("context") + File.separator + "PreInstall" + File.separator + "conf" + File.separator; //NO I18N
            File colDiffFile = new File(patchDir + "DDModifiedColumns.properties"); //NO I18N
            FileInputStream fis = null;
            try {
                if(colDiffFile.exists()) {
                    Properties prop = new Properties();
                    fis = new FileInputStream(colDiffFile);
                    prop.load(fis);
                    // Each key is a table name and its value a comma-separated column list, for
                    // example T=NAME,SIZE giving T to {NAME, SIZE}.
                    for(String key : prop.stringPropertyNames()) {
                        String[] cols = prop.getProperty(key).split(","); //NO I18N
                        HashSet<String> colSet = new HashSet<String>();
                        for(String col : cols) {
                            colSet.add(col);
                        }
                        errorColMap.put(key, colSet);
                    }
                }
            } catch(Exception e) {
                logger.log(Level.INFO, "Exception while parsing DDModifiedColumns txt file..", e);
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch(Exception e) {
                    logger.log(Level.INFO, "Exception while closing DDModifiedColumns txt file..", e);
                }
            }
            
            File tableDiffFile = new File(patchDir + "DDModifiedTables.conf"); //NO I18N
            readTablesFromFile(tableDiffFile, errorTableList);
            File skiptablesFile = new File(patchDir + "dbanalyzer_skiptables.conf"); //NO I18N
            readTablesFromFile(skiptablesFile, skipTableList);
        }
        
        for (Entry<String, Map<String, Object>> entry : tableDiffMap.entrySet()) {
            String tableName = entry.getKey();
            // Names from the skip file are matched against the lower-cased table name.
            if(skipTableList.contains(tableName.toLowerCase())) {
                logger.log(Level.INFO, "Table Entry present in dbanalyzer_skiptables.conf for table : {0}. Hence skipping...", tableName);
            } else {
                Map<String, Object> diffMap = entry.getValue();
                if(!diffMap.isEmpty()) {
                    boolean logTableDetails = false;
                    for (Entry<String, Object> diffEntry : diffMap.entrySet()) {
                        String issueConstant = diffEntry.getKey();
                        String remarks = diffEntry.getValue().toString();
                        if(!remarks.equals("skipped")) {
                            logTableDetails = true;
                            String issueType = "";
                            // Issue constants map to the DBAnalyzerTableStatus column of their
                            // group; a constant outside every list is grouped under an empty name.
                            if(issueConstant.equals(DBAnalyzerConstants.TABLE_MISSING_IN_TD) || issueConstant.equals(DBAnalyzerConstants.TABLE_MISSING_IN_DB) || issueConstant.equals(DBAnalyzerConstants.STALE_TABLE_ENTRY_TD) || issueConstant.equals(DBAnalyzerConstants.STALE_TABLE_ENTRY_DB) || issueConstant.equals(DBAnalyzerConstants.PGSQL_CORRUPTION) || issueConstant.equals(DBAnalyzerConstants.MSSQL_CORRUPTION)) { 
                                issueType = "TABLEANALYSISSTATUS"; //NO I18N
                            }
                            else if(issueConstant.equals(DBAnalyzerConstants.COLUMN_MISSING_IN_TD) || issueConstant.equals(DBAnalyzerConstants.COLUMN_MISSING_IN_DB) || issueConstant.equals(DBAnalyzerConstants.COLUMN_MISSING_IN_TD_DB) || issueConstant.equals(DBAnalyzerConstants.EXCESS_COLUMN_IN_TD) || issueConstant.equals(DBAnalyzerConstants.EXCESS_COLUMN_IN_DB) || issueConstant.equals(DBAnalyzerConstants.EXCESS_COLUMN_IN_TD_DB) || issueConstant.equals(DBAnalyzerConstants.COLUMN_SIZE_MISMATCH_IN_TD) || issueConstant.equals(DBAnalyzerConstants.COLUMN_SIZE_MISMATCH_IN_DB) || issueConstant.equals(DBAnalyzerConstants.COLUMN_SIZE_MISMATCH_IN_TD_DB) || issueConstant.equals(DBAnalyzerConstants.COLUMN_DATA_TYPE_MISMATCH_IN_TD) || issueConstant.equals(DBAnalyzerConstants.COLUMN_DATA_TYPE_MISMATCH_IN_DB) ||  issueConstant.equals(DBAnalyzerConstants.COLUMN_DATA_TYPE_MISMATCH_IN_TD_DB)) {
                                issueType = "COLUMNSTATUS"; //NO I18N
                            }
                            else if(issueConstant.equals(DBAnalyzerConstants.PRIMARY_KEY_MISSING_IN_TD) || issueConstant.equals(DBAnalyzerConstants.PRIMARY_KEY_MISSING_IN_DB) || issueConstant.equals(DBAnalyzerConstants.PRIMARY_KEY_MISSING_IN_TD_DB) || issueConstant.equals(DBAnalyzerConstants.PRIMARY_KEY_EXCESS_IN_TD) || issueConstant.equals(DBAnalyzerConstants.PRIMARY_KEY_EXCESS_IN_DB) ||  issueConstant.equals(DBAnalyzerConstants.PRIMARY_KEY_EXCESS_IN_TD_DB) || issueConstant.equals(DBAnalyzerConstants.PRIMARY_KEY_NAME_MISMATCH_IN_TD) || issueConstant.equals(DBAnalyzerConstants.PRIMARY_KEY_NAME_MISMATCH_IN_DB) || issueConstant.equals(DBAnalyzerConstants.PRIMARY_KEY_NAME_MISMATCH_IN_TD_DB)) {
                                issueType = "PRIMARYKEYSTATUS"; //NO I18N
                            }
                            else if(issueConstant.equals(DBAnalyzerConstants.FOREIGN_KEY_MISSING_IN_TD) || issueConstant.equals(DBAnalyzerConstants.FOREIGN_KEY_MISSING_IN_DB) || issueConstant.equals(DBAnalyzerConstants.FOREIGN_KEY_MISSING_IN_TD_DB) || issueConstant.equals(DBAnalyzerConstants.FOREIGN_KEY_EXCESS_IN_TD) || issueConstant.equals(DBAnalyzerConstants.FOREIGN_KEY_EXCESS_IN_DB) ||  issueConstant.equals(DBAnalyzerConstants.FOREIGN_KEY_EXCESS_IN_TD_DB) || issueConstant.equals(DBAnalyzerConstants.FOREIGN_KEY_NAME_MISMATCH_IN_TD) || issueConstant.equals(DBAnalyzerConstants.FOREIGN_KEY_NAME_MISMATCH_IN_DB) || issueConstant.equals(DBAnalyzerConstants.FOREIGN_KEY_NAME_MISMATCH_IN_TD_DB)) {
                                issueType = "FOREIGNKEYSTATUS"; //NO I18N
                            }
                            else if(issueConstant.equals(DBAnalyzerConstants.UNIQUE_KEY_MISSING_IN_TD) || issueConstant.equals(DBAnalyzerConstants.UNIQUE_KEY_MISSING_IN_DB) || issueConstant.equals(DBAnalyzerConstants.UNIQUE_KEY_MISSING_IN_TD_DB) || issueConstant.equals(DBAnalyzerConstants.UNIQUE_KEY_EXCESS_IN_TD) || issueConstant.equals(DBAnalyzerConstants.UNIQUE_KEY_EXCESS_IN_DB) ||  issueConstant.equals(DBAnalyzerConstants.UNIQUE_KEY_EXCESS_IN_TD_DB) || issueConstant.equals(DBAnalyzerConstants.UNIQUE_KEY_NAME_MISMATCH_IN_TD) || issueConstant.equals(DBAnalyzerConstants.UNIQUE_KEY_NAME_MISMATCH_IN_DB) || issueConstant.equals(DBAnalyzerConstants.UNIQUE_KEY_NAME_MISMATCH_IN_TD_DB)) {
                                issueType = "UNIQUEKEYSTATUS"; //NO I18N
                            }
                            else if(issueConstant.equals(DBAnalyzerConstants.INDEX_MISSING_IN_TD) || issueConstant.equals(DBAnalyzerConstants.INDEX_MISSING_IN_DB) || issueConstant.equals(DBAnalyzerConstants.INDEX_MISSING_IN_TD_DB)) {
                                issueType = "INDEXSTATUS"; //NO I18N
                            }
                            else if(issueConstant.equals(DBAnalyzerConstants.DUPLICATE_ROW)) {
                                issueType = "DUPLICATEROWSTATUS"; //NO I18N       
                            }
                            else if(issueConstant.equals(DBAnalyzerConstants.ORPHANED_ROW)) {
                                issueType = "ORPHANEDROWSTATUS"; //NO I18N
                            }
                            Set<String> tableNameSet = new HashSet<String>();
                            if(diffvsTableObj.get(issueType) != null) {
                                tableNameSet = diffvsTableObj.get(issueType);
                            }
                            tableNameSet.add(tableName);
                            diffvsTableObj.put(issueType, tableNameSet);
                            if(isExternalCall && Boolean.getBoolean("isPPM")) {
                                String errColumn = null;
                                // A size mismatch counts only when its column is listed for that
                                // table in DDModifiedColumns.properties. The column is read from a
                                // remark shaped like "{NAME=...}" by stripping the outer braces
                                // and taking the text before the first "=", giving NAME.
                                if(issueConstant.equals(DBAnalyzerConstants.COLUMN_SIZE_MISMATCH_IN_TD) || issueConstant.equals(DBAnalyzerConstants.COLUMN_SIZE_MISMATCH_IN_DB) || issueConstant.equals(DBAnalyzerConstants.COLUMN_SIZE_MISMATCH_IN_TD_DB)) {
                                    errColumn = remarks.substring(1, remarks.length()-1).split("=")[0];
                                    if(errColumn != null && errorColMap.get(tableName) != null && errorColMap.get(tableName).contains(errColumn)) {
                                        errorTableNames = errorTableNames+tableName+"="+issueType+"\n";
                                    }
                                } else if(errorListSet.contains(issueConstant)) {
                                    // Because && binds tighter than ||, issues other than a
                                    // missing table always qualify. A missing table qualifies only
                                    // when its name starts with neither event_ nor audit_, it is
                                    // not a dynamic archive, and it is listed in
                                    // DDModifiedTables.conf.
                                    if(!(issueConstant.equals(DBAnalyzerConstants.TABLE_MISSING_IN_TD) || issueConstant.equals(DBAnalyzerConstants.TABLE_MISSING_IN_DB)) || !tableName.toLowerCase().startsWith("event_") && !tableName.toLowerCase().startsWith("audit_") && !dynamicTablesMap.containsKey(tableName) && errorTableList.contains(tableName)) {
                                        errorTableNames = errorTableNames+tableName+"="+issueType+"\n";
                                    } else {
                                        logger.log(Level.INFO, "Table Details missing for Event table : {0}. Hence skipping...", tableName);
                                    }
                                }
                            } else {
                                // Without isPPM, every non-skipped issue of an external call goes
                                // into the error file.
                                if(isExternalCall) {
                                    errorTableNames = errorTableNames+tableName+"="+issueType+"\n";
                                }
                            }
                        }
                    }
                    if(logTableDetails) {
                        logger.log(Level.INFO, "TableName : {0} | Issue Detail : {1}", new Object[]{tableName, diffMap});
                    }
                }
            }
        }
        // The file is rewritten on each run, since FileWriter replaces the existing content.
        if(isExternalCall && errorTableNames != null && !errorTableNames.equalsIgnoreCase("")) {                      
            try {
                File tableErrFile = new File(PureUtils.rootDir + "Patch" + File.separator + System.getProperty("patchversion") +File.separator+"dbhealthtables.err"); //NO I18N
                if(!tableErrFile.exists()) {
                    tableErrFile.createNewFile();
                }
                try (FileWriter fw = new FileWriter(tableErrFile.getAbsolutePath())) {
                    fw.write(errorTableNames);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * tableAnalysis runs first so tables with table-level issues are already removed from the
     * dictionary map before TDDiffFetcher compares columns and keys. TDDiffFetcher gets the shared
     * maps directly. The combined results are then stored per table under analyzerID when the
     * status tables exist.
     */
    private void compareSchemas() throws Exception {
        try {
            tableAnalysis();
            progressValueAndText(50, "Analysis of Database in progress");
            logger.log(Level.INFO, "| skipDynamicTables :: {0} | isDBAnalyzerTablePresent :: {1} | disableDBAudit :: {2} |", new Object[]{skipDynamicTables, isDBAnalyzerTablePresent, disableDBAudit});
            TDDiffFetcher tdDiffFetcher = new TDDiffFetcher(isPostgresDB, connection, dbUtil, tableDefinitionFromDD, tableDefinitionFromTD, tableDefinitionFromDB,
                                                            dbAnalyzerProps, dynamicTablesMap, tableDiffMap, startTimeMap, templateTablesSet);
            tdDiffFetcher.startAnalysis();
            if(isDBAnalyzerTablePresent) {
                dbUtil.updateTableStatus(tableDiffMap, startTimeMap, analyzerID, templateTablesSet);
            }
        } catch (Exception ex) {
            throw new Exception("Exception occured while comparing schemas ",ex);
        }
    }
    
    /**
     * Runs one full analysis in order, and a failure in any step jumps to the finally block. A
     * fresh run inserts its status row and prunes old log folders; a resumed run keeps the earlier
     * ID. Only a run that reaches the end sets isAnalysisCompleted. The finally block always
     * clears the shared per-run maps, so the next scheduled run starts empty.
     */
    public void checkDB() {
        long startTime = 0;
        Timestamp dateTime;
        boolean isAnalysisCompleted = false;
        try {
            logger.log(Level.INFO, "******************DB Analysis started*********************");
            startTime = System.currentTimeMillis();
            dateTime = new Timestamp(startTime);
            if(isLastScanCompleted) {
                logger.log(Level.INFO, "DBAnalyzer Start Time :: "+dateTime);
                System.out.println("DBAnalyzer Start Time :: "+dateTime);
                if(isDBAnalyzerTablePresent) {
                    updateDBAnalyzerStatus(dateTime);
                }
                removeOldLogs();
            } else {
                logger.log(Level.INFO, "DBAnalyzer Start Time(Resumed) :: "+dateTime);
                System.out.println("DBAnalyzer Start Time(Resumed) :: "+dateTime);
            }
            // The audit check changes MetaTable, so it must precede fetchTableDefinition.
            if(!disableDBCorrection) {
                doAuditTableHealthCheck();
            }
            logger.log(Level.INFO, "Going to fetch table definitions");
            System.out.println("Going to fetch table definitions");
            fetchTableDefinition();
            logger.log(Level.INFO, "| analyzerID :: {0} | analyzerName :: {1} | isPostgresDB :: {2} |", new Object[]{analyzerID, analyzerName, isPostgresDB});
            // Runs after fetchTableDefinition, because the dynamic loader adds closed archive
            // names to the skip set only once the dictionary map is filled. Removal goes through
            // the case-insensitive map, so the spelling does not matter.
            if(skipDynamicTables) {
                loadModDynamicTablesListUsingQuery();
                logger.log(Level.INFO, "Dynamic Tables List Count :: {0}",skipDynamicTablesSet.size());
                logger.log(Level.INFO, "Dynamic Tables List :: {0}",skipDynamicTablesSet);
                tableDefinitionFromDD.keySet().removeAll(skipDynamicTablesSet);
                logger.log(Level.INFO, "Table count after skipping :: {0}", tableDefinitionFromDD.size());
            }
            if(!isLastScanCompleted) {
                tableDefinitionFromDD.keySet().removeAll(completedTablesSet);
                logger.log(Level.INFO, "Completed tables count in previous analysis :: {0}", completedTablesSet.size());            
                logger.log(Level.INFO, "Tables to be analyse :: {0}", tableDefinitionFromDD.size());
            }
            // Rows for every table to analyse are stored before comparing, so status updates later
            // find them.
            if(isDBAnalyzerTablePresent) {
                logger.log(Level.INFO, "DBAnalyzer.dumpTableNames() :: Going to dump the table list into DBAnalyzerTableStatus");
                dumpTableNames(tableDefinitionFromDD.keySet());
            }
            compareSchemas();
            writeIntoLogs();
            // The report file is written only when at least one issue was grouped.
            if (!diffvsTableObj.isEmpty()) {
                createDiffFile();
            }
            progressValueAndText(95, "Validating the details fetched");
            isAnalysisCompleted = true;
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception occurred ", ex);
        } finally {
            try {
                progressValueAndText(100, "");
                if(isExternalCall && isPPMInvokedUsingGUI && dbAnalyzerStatusFrame != null) {
                    dbAnalyzerStatusFrame.dispose();
                }
                // A run that failed keeps STATUS 2, so that the next start resumes it, and sends nothing.
                if(isDBAnalyzerTablePresent && isAnalysisCompleted) {
                    updateDBAnalyzerEndStatus();
                    // The data is sent only when not standalone and NmsUtil.getServerRole returns
                    // 2.
                    if (!isStandalone && NmsUtil.getServerRole() == 2) {
                        dbUtil.sendDBAnalyzerDataToCentral();
                    }
                }
                // Clears every per-run collection; completedTablesSet is left for the scheduled
                // task to clear.
                tableDefinitionFromDD.clear(); tableDefinitionFromTD.clear(); tableDefinitionFromDB.clear(); templateTablesSet.clear(); dynamicTablesMap.clear(); skipDynamicTablesSet.clear(); startTimeMap.clear(); diffvsTableObj.clear(); tableDiffMap.clear();
                long endTime = System.currentTimeMillis();
                dateTime = new Timestamp(endTime);
                logger.log(Level.INFO, "End Time of the DBAnalyzer :: "+dateTime);
                System.out.println("End Time of the DBAnalyzer :: "+dateTime);
                // Elapsed minutes as a float: 90000 ms gives 1.5.
                float diffMins = (float)(endTime - startTime)/(1000*60);
                System.out.println("Time taken to complete DB Analysis in Minutes :: "+diffMins);
                logger.log(Level.INFO, "Time taken to complete DB Analysis in Minutes :: "+diffMins);
                logger.log(Level.INFO, "******************DB Analysis Completed*******************");
                // Closing the handlers releases the log files so moveAndCopyLogs can move them.
                for (Handler handler : logger.getHandlers()) {
                    handler.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Loads flags and database settings and opens the connection, returning false when nothing
     * should run. That happens with missing or empty settings, with the scheduler disabled outside
     * standalone mode, with an unreachable non-PostgreSQL server, or on any exception. An
     * unreachable PostgreSQL server is started here and marked, so stopDBServer later stops it.
     */
    private boolean initializeDBAnalyzerData() {
        try {
            logger.log(Level.INFO, "DBAnalyzer.initializeDBAnalyzerData() :: Going to initialize data for DBAnalyzer");
            isStandalone = System.getProperty("isStandalone", "false").equals("true");
            if(dbAnalyzerProps == null || dbAnalyzerProps.isEmpty()) {
                logger.log(Level.INFO, "DBAnalyzer.properties is returning null. Kindly check if the file exists with valid entries and try again.");
                return false;
            }
            else if("true".equalsIgnoreCase(dbAnalyzerProps.getProperty("disableDBAnalyzerScheduler", "false")) && !isStandalone) {
                logger.log(Level.INFO, "DBAnalyzer Scheduler has been disabled. Kindly make disableDBAnalyzerScheduler as false and try again.");
                return false;
            }
            if ("true".equalsIgnoreCase(dbAnalyzerProps.getProperty("enableDebugging", "false"))) {
                logger.setLevel(Level.ALL);
            }
            isExternalCall = "true".equalsIgnoreCase(dbAnalyzerProps.getProperty("isExternalCall","false"));
            // With no skipDynamicTables property, equalsIgnoreCase(null) gives false, so dynamic
            // tables are analysed.
            skipDynamicTables = "true".equalsIgnoreCase(dbAnalyzerProps.getProperty("skipDynamicTables"));
            disableDBCorrection = "true".equalsIgnoreCase(dbAnalyzerProps.getProperty("disableDBCorrection", "false"));
            disableDBAudit = "true".equalsIgnoreCase(dbAnalyzerProps.getProperty("disableDBAudit"));
            dbProps = dbUtil.getDBProps(FileConstants.DBPARAMS_CONF);
            dbServerName =  dbProps.getProperty("dbServerName");
            isPostgresDB = dbServerName.equalsIgnoreCase("POSTGRESQL"); //NO I18N
            isPPMInvokedUsingGUI = "true".equalsIgnoreCase(dbAnalyzerProps.getProperty("isPPMInvokedUsingGUI", "false"));
            String dbHostName = dbProps.getProperty("hostName");
            // The frame must exist before the first progress call, because progressValueAndText
            // uses progressBar whenever both flags are true.
            if(isExternalCall && isPPMInvokedUsingGUI) {
                initializeProgressBarGUI();
            }
            progressValueAndText(1, "Initializing DB Analyzer Data");
            if(!dbUtil.checkConnection(dbHostName, Integer.parseInt(dbProps.getProperty("port")))) {
                if(!isPostgresDB) {
                    logger.log(Level.INFO, MessageFormat.format("{0} server is not running in {1}. Kindly start the db server and try again.", dbServerName, dbHostName));
                    return false;
                }
                stopDBServer = true;
                dbUtil.startDBServer(dbProps.getProperty("url"));
            }
            connection = dbUtil.getConnection(dbProps);
            if(isStandalone) {
                dbUtil.initializeMetaData(); 
            }
            return true;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Acts only when this run started the database server: it closes the connection, stops the
     * server and ends the JVM with status 0.
     */
    private void stopDBServer() {
        try {
            if(stopDBServer) {
                if(connection != null) {
                    connection.close();
                }
                dbUtil.stopDBServer(dbServerName);
                System.exit(0);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the shared scheduler; with the executor's default policy, pending periodic runs are
     * cancelled and no new tasks are accepted.
     */
    public void shutdownDBAnalyzerThread() {
        scheduler.shutdown();
    }

    /**
     * Returns STATUS, STARTTIME, ID, NAME and BUILDNUMBER of the status row with the highest ID;
     * the map is empty when there are no rows or the read fails.
     */
    private Map<String, Object> checkPreviousStatus() {
        Map<String, Object> prevStats = new HashMap<String, Object>();
        try {
            logger.log(Level.INFO, "Entered into DBAnalyzer.checkPreviousStatus()");
            SelectQueryImpl sq = new SelectQueryImpl(new Table("DBAnalyzerStatus"));
            sq.addSelectColumn(new Column("DBAnalyzerStatus", "*"));
            sq.addSortColumn(new SortColumn(new Column("DBAnalyzerStatus","ID"), false));
            DataObject dataObj = DataAccess.get(sq);
            Iterator<Row> itr = dataObj.getRows("DBAnalyzerStatus");
            if(itr.hasNext()) {
                Row r = itr.next();
                prevStats.put("status", r.get("STATUS"));
                prevStats.put("starttime", r.get("STARTTIME"));
                prevStats.put("id", r.get("ID"));
                prevStats.put("name", r.get("NAME"));
                prevStats.put("buildnumber", r.get("BUILDNUMBER"));
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return prevStats;
    }

    /**
     * Deletes the status row with the given ID so the next run starts fresh instead of resuming.
     */
    private void removePreviousAuditInDB(long analyzerID) {
        logger.log(Level.INFO, "********************************************************************************************************************************************");
        logger.log(Level.INFO, "************* Going to delete the last incomplete scan, since the analyzer has got some major changes ::: analyzerid -> {0} *************", analyzerID);
        logger.log(Level.INFO, "********************************************************************************************************************************************");
        try {
            DeleteQuery delQuery = new DeleteQueryImpl("DBAnalyzerStatus");
            delQuery.setCriteria(new Criteria(new Column("DBAnalyzerStatus", "ID"), analyzerID, QueryConstants.EQUAL));
            DataAccess.delete(delQuery);
            logger.log(Level.INFO, "Previously details from DB removed successfully");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects, for the resumed analyzerID, tables where at least one of the eight status columns
     * holds something other than "3". Those tables are then left out of this run's analysis and
     * stale checks.
     */
    private void getCompletedTablesList() {
        logger.log(Level.INFO, "Going to fetch the completed table list from the previous scan");
        try {
            Criteria idCrit = new Criteria(new Column("DBAnalyzerTableStatus", "ANALYZERID"), analyzerID, QueryConstants.EQUAL);
            Criteria tableStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "TABLEANALYSISSTATUS"), "3", QueryConstants.NOT_EQUAL);     //NO I18N
            Criteria colStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "COLUMNSTATUS"), "3", QueryConstants.NOT_EQUAL);              //NO I18N
            Criteria pkStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "PRIMARYKEYSTATUS"), "3", QueryConstants.NOT_EQUAL);           //NO I18N
            Criteria fkStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "FOREIGNKEYSTATUS"), "3", QueryConstants.NOT_EQUAL);           //NO I18N
            Criteria ukStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "UNIQUEKEYSTATUS"), "3", QueryConstants.NOT_EQUAL);             //NO I18N
            Criteria indStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "INDEXSTATUS"), "3", QueryConstants.NOT_EQUAL);                 //NO I18N
            Criteria dupStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "DUPLICATEROWSTATUS"), "3", QueryConstants.NOT_EQUAL);          //NO I18N
            Criteria orpStatCrit = new Criteria(new Column("DBAnalyzerTableStatus", "ORPHANEDROWSTATUS"), "3", QueryConstants.NOT_EQUAL);           //NO I18N
            Criteria orCrit = tableStatCrit.or(colStatCrit).or(pkStatCrit).or(fkStatCrit).or(ukStatCrit).or(indStatCrit).or(dupStatCrit).or(orpStatCrit);
            Criteria andCrit = idCrit.and(orCrit);
            DataObject dataObj = DataAccess.get("DBAnalyzerTableStatus", andCrit);
            Iterator<Row> itr = dataObj.getRows("DBAnalyzerTableStatus");
            while(itr.hasNext()) {
                Row r = itr.next();
                completedTablesSet.add((String) r.get("TABLENAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds a fixed-size window with three grid rows: a header text, the progress bar and a text
     * area for the current step. The window cannot be closed by the user; checkDB disposes it at
     * the end of an external run.
     */
    @Deprecated
    private void initializeProgressBarGUI() {
        logger.log(Level.INFO, "DBAnalyzer.initializeProgressBarGUI() :: Going to initialize progress bar GUI for DBAnalyzer");
        dbAnalyzerStatusFrame = new JFrame("DB Analyzer Status");
        dbAnalyzerStatusFrame.setSize(400, 400);
        dbAnalyzerStatusFrame.setLayout(new GridLayout(3, 1));
        dbAnalyzerStatusFrame.setResizable(false);
        dbAnalyzerStatusFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        JLabel headerLabel = new JLabel("", SwingConstants.CENTER);
        JPanel progressPanel = null;
        progressPanel = new JPanel(new BoxLayout(progressPanel, BoxLayout.PAGE_AXIS));
        progressPanel.setLayout(new FlowLayout());
        JPanel progressTextPanel = null;
        progressTextPanel = new JPanel(new BoxLayout(progressTextPanel, BoxLayout.PAGE_AXIS));
        progressTextPanel.setLayout(new FlowLayout());
        headerLabel.setText("<html><center>"+"Analyzing database for errors is in progress.<br>"+
                                            "This may take several minutes depends upon the database size.</center></html>");
        progressBar = new JProgressBar(0, 100);
        progressBar.setPreferredSize(new Dimension(250, 17));
        progressBar.setLayout(new GridLayout(0, 4));
        progressBar.setValue(0);
        progressBar.setStringPainted(true);
        progressText = new JTextArea("", 2, 25);
        JScrollPane scrollPane = new JScrollPane(progressText);
        progressPanel.add(progressBar);
        progressTextPanel.add(scrollPane);
        dbAnalyzerStatusFrame.add(headerLabel);
        dbAnalyzerStatusFrame.add(progressPanel);
        dbAnalyzerStatusFrame.add(progressTextPanel);
        dbAnalyzerStatusFrame.setVisible(true);
        dbAnalyzerStatusFrame.setExtendedState(JFrame.NORMAL);
        dbAnalyzerStatusFrame.toFront();
    }

    /**
     * Does nothing unless both isExternalCall and isPPMInvokedUsingGUI are true, and then needs
     * the frame from initializeProgressBarGUI.
     */
    @Deprecated
    private void progressValueAndText(int progress, String currentProcess) {
        if(isExternalCall && isPPMInvokedUsingGUI) {
            progressBar.setValue(progress);
            progressText.setText(String.format(currentProcess));
        }
    }

    /**
     * Works out when analysis runs, in seconds, and then schedules it or runs it once. startDelay
     * defaults to 1800 s. periodicDelay is given in days, 7 for PostgreSQL and 30 otherwise, and a
     * non-positive value falls back to that default: 7 days gives 604800 s. After a recent
     * completed scan, the rest of the period is added to the first delay.
     */
    private void startDBAnalyzer() {
        logger.log(Level.INFO, "DBAnalyzer isStandalone :: {0}", isStandalone);
        double startDelay = Double.parseDouble(dbAnalyzerProps.getProperty("startDelay", "1800")); //NO I18N
        if(startDelay <= 0) {
            startDelay = 1800;
        }
        String defaultDelay = isPostgresDB ? "7" : "30"; //NO I18N
        double periodicDelay = Double.parseDouble(dbAnalyzerProps.getProperty("periodicDelay", defaultDelay)); //NO I18N
        if(periodicDelay <= 0) {
            periodicDelay = Integer.parseInt(defaultDelay);
        }
        periodicDelay = periodicDelay*24*60*60;
        double initialDelay = 0;
        if(isDBAnalyzerTablePresent) {
            Map<String, Object> prevStats = checkPreviousStatus();
            if(!prevStats.isEmpty()) {
                int prevStat = (int) prevStats.get("status");
                Timestamp lastScan = (Timestamp)prevStats.get("starttime");
                long id = (long)prevStats.get("id");
                long dayDiff = (System.currentTimeMillis() - lastScan.getTime())/(1000*60*60*24);
                // STATUS 2 marks a run that never reached updateDBAnalyzerEndStatus.
                isLastScanCompleted = prevStat != 2;
                Long buildNumber = (Long)prevStats.get("buildnumber");
                // An unfinished run is discarded instead of resumed when not standalone and its
                // build number is below 124085.
                if(!isLastScanCompleted && !isStandalone && (buildNumber < 124085)) {
                    removePreviousAuditInDB(id);
                    isLastScanCompleted = !isLastScanCompleted;
                } else if(!isLastScanCompleted) {
                    analyzerID = id;
                    analyzerName = (String)prevStats.get("name");
                    getCompletedTablesList();
                } else if(dayDiff >= 0 && dayDiff < Double.parseDouble(dbAnalyzerProps.getProperty("periodicDelay", defaultDelay))) {
                    initialDelay = (Double.parseDouble(dbAnalyzerProps.getProperty("periodicDelay", defaultDelay))-dayDiff)*24*60*60;
                }
            }
        }
        logger.log(Level.INFO,"******************************************************************  DBAnalyzer Previous Scan/Scheduler details  *******************************************************************");
        logger.log(Level.INFO, "| isStandalone : {0} | isExternalCall : {1} | isLastScanCompleted : {2} | startDelay : {3}(in secs) | initialDelay : {4}(in secs) | periodicDelay : {5}(in secs) |", 
                               new Object[]{isStandalone, isExternalCall, isLastScanCompleted, startDelay, initialDelay, periodicDelay});
        logger.log(Level.INFO, "***********************************************************************************************************************************************************************************\n");
        // In-server use runs on the scheduler; standalone or external calls run once in the
        // calling thread, then move logs and stop the server if this run started it.
        if(!isStandalone && !isExternalCall) {
            final Runnable dbAnalyzerTask  = new Runnable() {
                @Override
                public void run() {
                    if(logger == null) {
                        logger = getLogger("DBAnalyzer", PureUtils.rootDir + "logs" + File.separator + "DBAnalyzer" + File.separator + "DBAnalyzer_%g.txt", true); //NO I18N
                    }
                    checkDB();
                    moveAndCopyLogs();
                    // After a resumed run, later runs start fresh; the completed set is not read
                    // again because isLastScanCompleted stays true.
                    if(!isLastScanCompleted) {
                        isLastScanCompleted = !isLastScanCompleted;
                        completedTablesSet.clear();
                        completedTablesSet = null;
                    }
                    logger = null;
                }
            };
            // A resumed run gets no initialDelay, so it starts after startDelay alone.
            scheduler.scheduleAtFixedRate(dbAnalyzerTask, (long)(startDelay+initialDelay), (long)periodicDelay, TimeUnit.SECONDS);
        } else {
            checkDB();
            moveAndCopyLogs();
            stopDBServer();
            if(isStandalone) {
                System.exit(0);
            }
        }
    }

    /**
     * Copies the given overrides over same-named settings before init, and drops them when no
     * settings file was loaded. The settings object belongs to the singleton, so the overrides
     * stay for later runs.
     */
    public void checkForCustomRulesOnly(Properties overrideOldDBProps) {
        if(overrideOldDBProps != null) {
            Map<String, String> newDBPropsMap = new HashMap<String, String>();
            for(String key : overrideOldDBProps.stringPropertyNames()) {
                newDBPropsMap.put(key, overrideOldDBProps.getProperty(key));
            }
            if(dbAnalyzerProps != null) {
                dbAnalyzerProps.putAll(newDBPropsMap);
            }
        }
        init();
    }

    /**
     * Status bookkeeping is on only when DBAnalyzerStatus exists in the configured catalog, looked
     * up by its lower-case name. With disableDBAudit the flag stays false, so no status rows are
     * written and no run is resumed.
     */
    public void init() {
        if(initializeDBAnalyzerData()) {
            if(!disableDBAudit) {
                ResultSet rs = null;
                Statement stmt = null;
                try {
                    String query = "select * from information_schema.tables where table_name='dbanalyzerstatus' and table_catalog = '"+ dbProps.getProperty("dbName") +"'"; //NO I18N
                    stmt = connection.createStatement();
                    rs = stmt.executeQuery(query);
                    if(rs.next()) {
                        isDBAnalyzerTablePresent = true;
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                } finally {
                    try {
                        if(rs != null) {
                            rs.close();
                        }
                        if(stmt != null) {
                            stmt.close();
                        }
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            startDBAnalyzer();
        }
    }
    
    /**
     * With the isStandalone property set to true, the program only prints a message and exits;
     * otherwise it starts the singleton.
     */
    public static void main(String[] args) { 
        if(System.getProperty("isStandalone", "false").equals("true")) {
            System.out.println("DBAnalyzer tool is disabled in this version of OpManager. Please try again with previous versions.");
            System.exit(0);
        }
        getInstance().init();
    }

    /**
     * Formats each record as "[MM-dd-yyyy]|[HH:mm:ss:SSS]|[LEVEL] : message", followed by any
     * stack trace and a line break. The date and time are taken when formatting, not from the
     * record, and formatMessage fills {0}-style parameters.
     */
    private class FileFormatter extends Formatter {
        public String format(final java.util.logging.LogRecord rec) {
            final StringBuffer message = new StringBuffer();
            message.append("[" + new SimpleDateFormat("MM-dd-yyyy").format(new Date()) + "]|[" + new SimpleDateFormat("HH:mm:ss:SSS").format(new Date()) + "]|[" + rec.getLevel().toString() + "] : ");
            message.append(formatMessage(rec));
            if (rec.getThrown() != null) {
                try {
                    final java.io.StringWriter sw = new java.io.StringWriter();
                    final java.io.PrintWriter pw = new java.io.PrintWriter(sw);
                    rec.getThrown().printStackTrace(pw);
                    pw.close();
                    message.append(sw.toString());
                    sw.close();
                }
                catch (Exception ex) {
                    logger.log(Level.FINE, "Exception writing log to file.", ex);
                }
            }
            message.append(System.getProperty("line.separator"));
            return message.toString();
        }
    }
    /**
     * Logger.getLogger returns the same named logger on every call, so each call adds another file
     * handler to it. In append mode files rotate at 10,000,000 bytes over ten files,
     * DBAnalyzer_0.txt to DBAnalyzer_9.txt through %g. Parent handlers are off, so records go only
     * to the file. The level is reset to FINE on each call.
     */
    Logger getLogger(String loggerName, String fileName, boolean append) {
        Logger newLogger = null;
        try {
            newLogger = Logger.getLogger(loggerName);
            newLogger.setUseParentHandlers(false);
            if(fileName != null) {
                FileHandler fileHandler = append ? new FileHandler(fileName, 10000000, 10, append) : new FileHandler(fileName);
                fileHandler.setFormatter(new FileFormatter());
                newLogger.addHandler(fileHandler);
            }
            newLogger.setLevel(Level.FINE);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return newLogger;
    }
}
