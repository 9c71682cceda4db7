/*
 * Supplies the steps of a database analysis run: loading the connection and analyzer property
 * files, testing a port, stopping and starting the database server, opening a JDBC connection and
 * registering data-dictionary metadata from the conf directory in module order. updateTableStatus
 * turns each table's map of issue codes from DBAnalyzerConstants into eight status columns and a
 * remarks text, and writes every table's DBAnalyzerTableStatus row in one batch.
 * sendDBAnalyzerDataToCentral takes the DBAnalyzerStatus row with the highest ID, reduces its
 * table results to 0 or 1 with getDBAnalyzerProbeStatus and sends that to the central server. The
 * only shared state is the logger.
 */
package jdbc.dbanalyze;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;

import java.io.File;
import java.io.FileInputStream;
import java.net.Socket;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import jdbc.BackupDBUtil;
import jdbc.CreateWebNmsDB;

public class DBAnalyzerUtil {

	/**
	 * Every method logs to this one named logger, so the whole analysis run appears under a single
	 * logger name.
	 */
	private Logger logger = Logger.getLogger("DBAnalyzer");

	public DBAnalyzerUtil()
	{
	}

	/**
	 * Method to get Database properties
	 * 
	 * @param filename
	 * @return dbProp
	 * @throws java.lang.Exception
	 */
	public Properties getDBProps(String filename) throws Exception
	{
		Properties dbProp = null;
		try
		{
			logger.log(Level.INFO, "Reading databaseParams.conf file from : "
					+ filename);
			dbProp = BackupDBUtil.getInstance().getDBProps(filename);

			// A null or empty result counts as failure; the exception thrown here is caught just
			// below and wrapped again, so the caller sees the message twice in the cause chain.
			if (dbProp == null || dbProp.isEmpty())
			{
				throw new Exception(
						"Error Occurred while fetching details from DatabaseParams.conf ");
			}
			logger.log(Level.INFO,
					"DB Server : " + dbProp.getProperty("dbServerName"));
		}
		catch (Exception ex)
		{
			// Every failure, including one inside BackupDBUtil, reaches the caller with this same
			// message and the original cause attached.
			throw new Exception(
					"Error Occurred while fetching details from DatabaseParams.conf ",
					ex);
		}
		return dbProp;
	}

	/**
	 * Method to get DBAnalyzer properties
	 * 
	 * @param fileName
	 */
	public Properties getDBAnalyzerProps(String fileName) throws Exception
	{
		try
		{
			Properties dbAnalyzerProps = new Properties();
			// A missing file returns null rather than throwing, so callers must treat null as no
			// settings; an existing but empty file yields an empty Properties.
			if (!new File(fileName).exists())
			{
				return null;
			}
			// The stream is closed by try-with-resources even when load fails on a malformed file.
			try (FileInputStream in = new FileInputStream(new File(fileName)))
			{
				dbAnalyzerProps.load(in);
			}
			logger.log(Level.INFO, "dbAnalyzerProps : " + dbAnalyzerProps);
			return dbAnalyzerProps;
		}
		catch (Exception ex)
		{
			// Read and parse failures are wrapped with the file name so the log shows which file
			// failed.
			throw new Exception(
					"Error Occurred while fetching details from :: " + fileName
							+ " ", ex);
		}
	}

	/**
	 * Method to check connection
	 * 
	 * @param hostName
	 * @param port
	 * @return boolean
	 * @throws java.lang.Exception
	 */
	public boolean checkConnection(String hostName,int port) throws Exception
	{
		Socket socket = null;
		boolean isRunning = false;
		try
		{
			// The port counts as up as soon as a TCP connection is accepted; no data is exchanged.
			socket = new Socket(hostName, port);
			isRunning = true;
		}
		catch (Exception ex)
		{
			// Any failure, such as an unknown host or a refused connection, is logged at FINER and
			// leaves the result false, so a down server is reported by the return value rather
			// than by an exception.
			logger.log(Level.FINER, "Exception while checking connection ", ex);
		}
		finally
		{
			try
			{
				// The socket is closed at once so the check holds no connection; a failure while
				// closing is only logged and does not change the result already set.
				if (socket != null)
				{
					socket.close();
					socket = null;
				}
			}
			catch (Exception ex)
			{
				logger.log(Level.FINE, "Exception while closing socket ", ex);
			}
		}
		return isRunning;
	}

	/**
	 * Method to stop db server
	 * 
	 * @param dbServerName
	 * @throws java.lang.Exception
	 */
	public void stopDBServer(String dbServerName) throws Exception
	{
		try
		{
			logger.log(Level.INFO,
					"Please wait ! Trying to stop database server .....");

			// Stopping is delegated entirely to CreateWebNmsDB.stopPgsqld; any exception from it
			// is wrapped with a stop-specific message below.
			CreateWebNmsDB.stopPgsqld();
			logger.log(Level.INFO, "Successfully stopped database server.");
		}
		catch (Exception ex)
		{
			throw new Exception(
					"Exception occured while trying to stop DB Server", ex);
		}
	}

	/**
	 * Method to start db server
	 * 
	 * @param url
	 * @throws java.lang.Exception
	 */
	public void startDBServer(String url) throws Exception
	{
		try
		{
			logger.log(Level.INFO,
					"Please wait ! Trying to start database server .....");

			// The arguments are given as name and value pairs: NMS_HOME set to ".", URL set to the
			// given url, and CREATE_DB and EXIT both set to false.
			CreateWebNmsDB.main(new String[]
			{ "NMS_HOME", ".", "URL", url, "CREATE_DB", "false", "EXIT",
					"false" });

			// Success is judged by the static isDemonstarted flag after main returns; a false flag
			// becomes an exception, which the catch below wraps a second time.
			if (!CreateWebNmsDB.isDemonstarted)
			{
				throw new Exception("Unable to start database server.");
			}

			logger.log(Level.INFO, "Successfully started database server.");
		}
		catch (Exception ex)
		{
			throw new Exception(
					"Exception occured while trying to start DB Server", ex);
		}
	}
	
	/**
	 * Method to get Connection
	 * 
	 * @param dbProps
	 * @throws java.lang.Exception
	 */
	public Connection getConnection(Properties dbProps) throws Exception
	{
		Connection conn = null;
		try
		{
			// Loading the class named by driverName registers the JDBC driver with DriverManager;
			// a missing key or absent class fails here and is wrapped below.
			Class.forName(dbProps.getProperty("driverName"));
			// url, userName and password come from the same Properties; the caller owns the
			// returned connection and must close it.
			conn = DriverManager.getConnection(dbProps.getProperty("url"),dbProps.getProperty("userName"), dbProps.getProperty("password"));
		}
		catch (Exception ex)
		{
			throw new Exception("Exception occured while trying to get connection from server ",ex);
		}
		return conn;
	}

	private List<String> getModuleNames(String confPath) throws Exception
	{
		try
		{
			ArrayList<String> moduleNames=new ArrayList<>();
			// module.xml in the given conf directory is parsed into a DataObject whose Module rows
			// list the modules.
			final DataObject module = Xml2DoConverter.transform(new File(confPath + File.separator +"module.xml").toURI().toURL());
	        // Rows are sorted ascending by MODULEORDER, so the returned names follow that order
	        // and initializeMetaData registers module dictionaries in it.
	        final SortColumn col = new SortColumn("Module", "MODULEORDER", true);
	        module.sortRows("Module", new SortColumn[] { col });
	        
	        final Iterator iterator = module.getRows("Module");
	        while (iterator.hasNext()) {
	            final Row curRow = (Row) iterator.next();
	            String moduleName = (String) curRow.get("MODULENAME");
	            moduleNames.add(moduleName);
	        }
			return moduleNames;
		}
		catch(Exception ex)
		{
			throw new Exception("Exception occured while loading modules list from module.xml",ex);
		}
	}
	
	public void initializeMetaData() throws Exception
	{
		try
		{
			// All configuration is read from the conf directory under PureUtils.rootDir.
			String confPath = PureUtils.rootDir + File.separator+ "conf";
			// Persistence is initialized from the same conf directory before any data dictionary
			// is registered.
			PersistenceInitializer.initializeDB(confPath);
			
			// meta-dd.xml and then data-dictionary.xml are resolved as resources next to the
			// DataDictionary class and registered before any module's dictionary.
			URL url = DataDictionary.class.getResource("conf/meta-dd.xml");

		    MetaDataUtil.addDataDictionaryConfiguration(DataDictionaryParser.getDataDictionary(url));

			url = DataDictionary.class.getResource("conf/data-dictionary.xml");
			
			MetaDataUtil.addDataDictionaryConfiguration(DataDictionaryParser.getDataDictionary(url));

			List<String> moduleNames = getModuleNames(confPath);
			
			// Modules are visited in MODULEORDER as returned by getModuleNames.
			for (int i=0;i<moduleNames.size();i++)
			{
				String moduleDir = confPath + File.separator+ moduleNames.get(i);
				String ddFileName = moduleDir + "/dd-files.xml";
				File ddFile = new File(ddFileName);
				// dd-files.xml is preferred and data-dictionary.xml is the fallback; for a module
				// named X that means conf/X/dd-files.xml, else conf/X/data-dictionary.xml, and a
				// module with neither is skipped without error.
				if (!ddFile.exists()) {
					ddFileName = moduleDir + "/data-dictionary.xml";
					ddFile = new File(ddFileName);
				}
				if (ddFile.exists()) {
					MetaDataUtil.addDataDictionaryConfiguration(DataDictionaryParser.getDataDictionary(ddFile.toURL()));
				}
			}
		}
		catch(Exception ex)
		{
			throw new Exception("Exception occured while initializing Metadata",ex);
		}
	}

      // Status values: 0 = normal, 1 = issue found, 2 = skipped
      protected void updateTableStatus(Map<String, Map<String, Object>> tableDiffMap,Map<String,Timestamp> startTimeMap, long analyzerID,Set<String> templateTablesSet) throws Exception {
        // Each entry of tableDiffMap maps a table name to its issue codes and details;
        // startTimeMap and analyzerID supply the start time and pick the row to update, and
        // templateTablesSet names tables that are not analyzed.
        try{                                    
            List<UpdateQuery> updateQueryList = new ArrayList<>();
            int tableAnalysisStatus;
            int columnStatus;
            int primaryKeyStatus;
            int foreignKeyStatus;
            int uniqueKeyStatus; 
            int indexStatus;
            int duplicateRowStatus;
            int orphanedRowStatus;
            // One update query is built per table; startTime is null when startTimeMap has no
            // entry for the table.
            for(Map.Entry<String,Map<String, Object>> diffMapEntry : tableDiffMap.entrySet()){    
                String tableName = diffMapEntry.getKey();
                Map<String, Object> diffMap = diffMapEntry.getValue();
                Timestamp startTime = startTimeMap.get(tableName);
                // Statuses are reset for each table so results never carry over from the previous
                // one.
                tableAnalysisStatus = 0;
                columnStatus = 0;
                primaryKeyStatus = 0;
                foreignKeyStatus = 0;    
                uniqueKeyStatus =  0;
                indexStatus = 0;
                duplicateRowStatus = 0;
                orphanedRowStatus = 0;
                 
                String remarks = "";
                boolean isStaleOrMissingTable = false;
                
                // A template table gets 2 in all eight columns and its diff map is ignored, even
                // if it holds entries.
                if(templateTablesSet.contains(tableName)){   
                    orphanedRowStatus = 2;
                    duplicateRowStatus = 2;
                    indexStatus = 2;
                    uniqueKeyStatus = 2;
                    foreignKeyStatus = 2;
                    primaryKeyStatus = 2;
                    columnStatus = 2;
                    tableAnalysisStatus = 2;
                    remarks = "template table, hence it is skipped for analysis";
                }
                else if(!diffMap.isEmpty()){
                    for(Map.Entry<String, Object> entry : diffMap.entrySet()){
                        String issueConstant = entry.getKey();
                        // The detail is the value's toString, so a null value throws here; a
                        // detail of exactly "skipped" sets the group's status to 2 instead of 1.
                        String details = entry.getValue().toString();
                        boolean skipped = details.equals("skipped");

                        // For codes 1 to 4 only the code, not the detail, goes into the remarks,
                        // and the table is flagged for the override below.
                        if(issueConstant.equals(DBAnalyzerConstants.TABLE_MISSING_IN_TD) || issueConstant.equals(DBAnalyzerConstants.TABLE_MISSING_IN_DB) || issueConstant.equals(DBAnalyzerConstants.STALE_TABLE_ENTRY_TD) || issueConstant.equals(DBAnalyzerConstants.STALE_TABLE_ENTRY_DB)){
                            remarks += issueConstant+" | ";
                            // Within a group the last entry seen wins: with 6a as an issue and
                            // then 7b as "skipped", columnStatus ends at 2, so the result depends
                            // on the map's iteration order.
                            tableAnalysisStatus = skipped ? 2:1;
                            isStaleOrMissingTable = true;
                        }
                        else if(issueConstant.equals(DBAnalyzerConstants.PGSQL_CORRUPTION) || issueConstant.equals(DBAnalyzerConstants.MSSQL_CORRUPTION)){
                            remarks += issueConstant+" | ";   
                            tableAnalysisStatus = skipped ? 2:1;
                        }
                        else if(issueConstant.equals(DBAnalyzerConstants.COLUMN_MISSING_IN_TD) || issueConstant.equals(DBAnalyzerConstants.COLUMN_MISSING_IN_DB) || issueConstant.equals(DBAnalyzerConstants.COLUMN_MISSING_IN_TD_DB) || issueConstant.equals(DBAnalyzerConstants.EXCESS_COLUMN_IN_TD) || issueConstant.equals(DBAnalyzerConstants.EXCESS_COLUMN_IN_DB) || issueConstant.equals(DBAnalyzerConstants.EXCESS_COLUMN_IN_TD_DB) || issueConstant.equals(DBAnalyzerConstants.COLUMN_SIZE_MISMATCH_IN_TD) || issueConstant.equals(DBAnalyzerConstants.COLUMN_SIZE_MISMATCH_IN_DB) || issueConstant.equals(DBAnalyzerConstants.COLUMN_SIZE_MISMATCH_IN_TD_DB) || issueConstant.equals(DBAnalyzerConstants.COLUMN_DATA_TYPE_MISMATCH_IN_TD) || issueConstant.equals(DBAnalyzerConstants.COLUMN_DATA_TYPE_MISMATCH_IN_DB) || issueConstant.equals(DBAnalyzerConstants.COLUMN_DATA_TYPE_MISMATCH_IN_TD_DB)){
                            remarks += issueConstant+" "+details+" | ";  
                            columnStatus = skipped ? 2:1;
                        }
                        else if(issueConstant.equals(DBAnalyzerConstants.PRIMARY_KEY_MISSING_IN_TD) || issueConstant.equals(DBAnalyzerConstants.PRIMARY_KEY_MISSING_IN_DB) || issueConstant.equals(DBAnalyzerConstants.PRIMARY_KEY_MISSING_IN_TD_DB) || issueConstant.equals(DBAnalyzerConstants.PRIMARY_KEY_EXCESS_IN_TD) || issueConstant.equals(DBAnalyzerConstants.PRIMARY_KEY_EXCESS_IN_DB) || issueConstant.equals(DBAnalyzerConstants.PRIMARY_KEY_EXCESS_IN_TD_DB) || issueConstant.equals(DBAnalyzerConstants.PRIMARY_KEY_NAME_MISMATCH_IN_TD) || issueConstant.equals(DBAnalyzerConstants.PRIMARY_KEY_NAME_MISMATCH_IN_DB) || issueConstant.equals(DBAnalyzerConstants.PRIMARY_KEY_NAME_MISMATCH_IN_TD_DB)){
                            remarks += issueConstant+" "+details+" | ";  
                            primaryKeyStatus = skipped ? 2:1;
                        }
                        else if(issueConstant.equals(DBAnalyzerConstants.FOREIGN_KEY_MISSING_IN_TD) || issueConstant.equals(DBAnalyzerConstants.FOREIGN_KEY_MISSING_IN_DB) || issueConstant.equals(DBAnalyzerConstants.FOREIGN_KEY_MISSING_IN_TD_DB) || issueConstant.equals(DBAnalyzerConstants.FOREIGN_KEY_EXCESS_IN_TD) || issueConstant.equals(DBAnalyzerConstants.FOREIGN_KEY_EXCESS_IN_DB) || issueConstant.equals(DBAnalyzerConstants.FOREIGN_KEY_EXCESS_IN_TD_DB) || issueConstant.equals(DBAnalyzerConstants.FOREIGN_KEY_NAME_MISMATCH_IN_TD) || issueConstant.equals(DBAnalyzerConstants.FOREIGN_KEY_NAME_MISMATCH_IN_DB) || issueConstant.equals(DBAnalyzerConstants.FOREIGN_KEY_NAME_MISMATCH_IN_TD_DB)){
                            remarks += issueConstant+" "+details+" | ";   
                            foreignKeyStatus = skipped ? 2:1;
                        }
                        else if(issueConstant.equals(DBAnalyzerConstants.UNIQUE_KEY_MISSING_IN_TD) || issueConstant.equals(DBAnalyzerConstants.UNIQUE_KEY_MISSING_IN_DB) || issueConstant.equals(DBAnalyzerConstants.UNIQUE_KEY_MISSING_IN_TD_DB) || issueConstant.equals(DBAnalyzerConstants.UNIQUE_KEY_EXCESS_IN_TD) || issueConstant.equals(DBAnalyzerConstants.UNIQUE_KEY_EXCESS_IN_DB) || issueConstant.equals(DBAnalyzerConstants.UNIQUE_KEY_EXCESS_IN_TD_DB) || issueConstant.equals(DBAnalyzerConstants.UNIQUE_KEY_NAME_MISMATCH_IN_TD) || issueConstant.equals(DBAnalyzerConstants.UNIQUE_KEY_NAME_MISMATCH_IN_DB) || issueConstant.equals(DBAnalyzerConstants.UNIQUE_KEY_NAME_MISMATCH_IN_TD_DB)){
                            remarks += issueConstant+" "+details+" | ";                          
                            uniqueKeyStatus = skipped ? 2:1;
                        }
                        else if(issueConstant.equals(DBAnalyzerConstants.INDEX_MISSING_IN_TD) || issueConstant.equals(DBAnalyzerConstants.INDEX_MISSING_IN_DB) || issueConstant.equals(DBAnalyzerConstants.INDEX_MISSING_IN_TD_DB)){
                            remarks += issueConstant+" "+details+" | ";
                            indexStatus = skipped ? 2:1;
                        }else if(issueConstant.equals(DBAnalyzerConstants.DUPLICATE_ROW)){
                            remarks += issueConstant+" "+details+" | ";
                            duplicateRowStatus = skipped ? 2:1;
                        }else if(issueConstant.equals(DBAnalyzerConstants.ORPHANED_ROW)){
                            remarks += issueConstant+" "+details+" | ";
                            orphanedRowStatus = skipped ? 2:1;
                        }
                    }
                }
                // A missing or stale table forces the seven non-table columns to 2, overriding any
                // 1 found for them; TABLEANALYSISSTATUS keeps its own value.
                if(isStaleOrMissingTable){
                    orphanedRowStatus = 2;
                    duplicateRowStatus = 2;
                    indexStatus = 2;
                    uniqueKeyStatus = 2;
                    foreignKeyStatus = 2;
                    primaryKeyStatus = 2;
                    columnStatus = 2;
                }
                
                logger.log(Level.INFO , "Going to update the DBAnalyzer status for the table :: {0}",tableName);
                UpdateQuery updateQuery = new UpdateQueryImpl("DBAnalyzerTableStatus");               
                updateQuery.setUpdateColumn("STARTTIME", startTime);
                updateQuery.setUpdateColumn("TABLEANALYSISSTATUS", tableAnalysisStatus);
                updateQuery.setUpdateColumn("COLUMNSTATUS", columnStatus);
                updateQuery.setUpdateColumn("PRIMARYKEYSTATUS", primaryKeyStatus);
                updateQuery.setUpdateColumn("FOREIGNKEYSTATUS", foreignKeyStatus);
                updateQuery.setUpdateColumn("UNIQUEKEYSTATUS", uniqueKeyStatus);
                updateQuery.setUpdateColumn("INDEXSTATUS", indexStatus);
                updateQuery.setUpdateColumn("DUPLICATEROWSTATUS", duplicateRowStatus);
                updateQuery.setUpdateColumn("ORPHANEDROWSTATUS", orphanedRowStatus);  
                // Long remarks are logged in full first and then cut: a 2500-character text keeps
                // its first 1950 characters plus a 36-character marker, 1986 in all, which is
                // below the 1990 threshold.
                if(remarks.length() > 1990){
                    logger.log(Level.INFO, "Complete remarks for the table ::: {0} | Remarks ::: {1}",new Object[]{tableName, remarks});
                    remarks = remarks.substring(0,1950) + ".......[Refer logs more information]";
                }
                updateQuery.setUpdateColumn("REMARKS",remarks);
                // Only existing rows are updated; no row is inserted for a table that lacks one.
                Criteria idCrit =new Criteria(new Column("DBAnalyzerTableStatus","ANALYZERID"),analyzerID,QueryConstants.EQUAL);
                // Both criteria must match, so only the row of this analyzer run for this table is
                // changed.
                Criteria updateCriteria =new Criteria(new Column("DBAnalyzerTableStatus","TABLENAME"),tableName,QueryConstants.EQUAL);
                Criteria andCrit = idCrit.and(updateCriteria); 
                updateQuery.setCriteria(andCrit);
                updateQueryList.add(updateQuery);
            } 
           
            // All updates go out together in one call after the loop, so an exception while
            // building them writes nothing.
            if(updateQueryList!=null && !updateQueryList.isEmpty()){
                DataAccess.update(updateQueryList);
            }
        }catch(Exception e){
            // The failure is logged and rethrown unchanged, not wrapped like the failures of the
            // methods above.
            logger.log(Level.INFO , "Exception occured while updating the table status");
            e.printStackTrace();
            throw e;
        }
    }
      
    public void sendDBAnalyzerDataToCentral() {
        logger.log(Level.INFO , "Going to update the DB Analyzer status in Central from Probe");
        try
        {
            // Sorting by ID descending makes the first row the one with the highest ID.
            SelectQuery selectQ = new SelectQueryImpl(Table.getTable("DBAnalyzerStatus"));
            selectQ.addSelectColumn(new Column("DBAnalyzerStatus", "*"));
            Column clm = new Column("DBAnalyzerStatus","ID");
            selectQ.addSortColumn(new SortColumn(clm,false));
            
            DataObject dobj = DataAccess.get(selectQ); 
            Row rw = dobj.getFirstRow("DBAnalyzerStatus");         
            // With no DBAnalyzerStatus row nothing is sent, though the completion message below is
            // still logged.
            if(rw != null){
                UpdateQuery updateQuery = new UpdateQueryImpl("DBAnalyzerRegionalStatus");                
                // The update targets the regional row whose PROBEID equals this probe's batch
                // start ID and writes that same ID back into PROBEID.
                updateQuery.setCriteria(new Criteria(new Column("DBAnalyzerRegionalStatus", "PROBEID"),NmsUtil.getBatch_StartID(), QueryConstants.EQUAL));
                updateQuery.setUpdateColumn("PROBEID",NmsUtil.getBatch_StartID());
                updateQuery.setUpdateColumn("PROBENAME", NOCServerCommAPI.getInstance().getRegionID());
                updateQuery.setUpdateColumn("DBTYPE", rw.get("DBTYPE"));
                // STATUS is computed from this row's ID and DBTYPE; a failure there aborts the
                // send through the catch below.
                updateQuery.setUpdateColumn("STATUS", getDBAnalyzerProbeStatus((Long)rw.get("ID"),(String) rw.get("DBTYPE")));
                updateQuery.setUpdateColumn("ANALYZERID", rw.get("ID"));  
                // The update query is wrapped in the communication DataObject with operation type
                // 0 and sent with the fixed arguments shown.
                com.me.opmanager.extranet.remote.communication.fw.DataObject dataObject = new com.me.opmanager.extranet.remote.communication.fw.DataObject();
                dataObject.setObjectData(updateQuery);
                dataObject.setOperationType(0);
                NOCServerCommAPI.getInstance().sendData(dataObject, 358, 1);
            }
            logger.log(Level.INFO , "DB Analyzer status updated in Central from Probe successfully");
        }catch(Exception e){
            logger.log(Level.SEVERE , "Exception occured while updating the DB Analyzer status in Central from Probe", e);
            e.printStackTrace();
        }
    }
    
    private int getDBAnalyzerProbeStatus(Long analyzerID,String dbType) throws Exception {
        try{
            // Databases other than POSTGRESQL always report 0. A null dbType throws here, and a
            // failure is thrown on, so that no unverified status is sent.
            if(!dbType.equals("POSTGRESQL")){
                return 0;
            }
            SelectQuery selectQ = new SelectQueryImpl(Table.getTable("DBAnalyzerTableStatus"));
            selectQ.addSelectColumn(new Column("DBAnalyzerTableStatus", "*"));
            // Only table analysis, duplicate row and orphaned row statuses of 1 count; column, key
            // and index issues and any status of 2 do not change the result.
            Criteria tableStatCrit = new Criteria(new Column("DBAnalyzerTableStatus","TABLEANALYSISSTATUS"), 1, QueryConstants.EQUAL);    
            Criteria dupStatCrit = new Criteria(new Column("DBAnalyzerTableStatus","DUPLICATEROWSTATUS"), 1, QueryConstants.EQUAL);
            Criteria orpStatCrit = new Criteria(new Column("DBAnalyzerTableStatus","ORPHANEDROWSTATUS"), 1, QueryConstants.EQUAL);
            Criteria idCrit = new Criteria(new Column("DBAnalyzerTableStatus","ANALYZERID"), analyzerID, QueryConstants.EQUAL);
            
            // The query reads as (table issue OR duplicate rows OR orphaned rows) AND this
            // analyzer ID, so rows from other runs are ignored.
            Criteria orCrit = tableStatCrit.or(dupStatCrit).or(orpStatCrit);
            selectQ.setCriteria(orCrit.and(idCrit));
            
            DataObject dobj = DataAccess.get(selectQ);
            Row rw = dobj.getFirstRow("DBAnalyzerTableStatus");
            // One matching row is enough: a run with one table at DUPLICATEROWSTATUS 1 reports 1,
            // while a run whose tables show only column issues reports 0.
            if(rw == null){
                return 0;
            }else{
                return 1;
            }
        }catch(Exception e){
            logger.log(Level.INFO , "Exception occured while getting DBAnalyzerStatus");
            e.printStackTrace();
            throw e;
        }
    }
}
