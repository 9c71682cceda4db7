/*
 * Runs the host the way each of its jobs is started: as a scheduled service stopped from its
 * standard input, as a resumed run, as a one-off run with an error file, with the progress window,
 * against a stopped PostgreSQL cluster, as a probe reporting to a central server, and in
 * standalone mode. Each test then reads the status tables, the child JVM's output or the log
 * folders that the run leaves behind.
 */
package jdbc.dbanalyze;

import static jdbc.dbanalyze.AnalyzerHome.exists;
import static jdbc.dbanalyze.AnalyzerHome.query;
import static jdbc.dbanalyze.AnalyzerHome.sql;
import static jdbc.dbanalyze.AnalyzerHome.tableStatus;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** One test for each job that the analyzer offers, run as its users run it. */
class JobsTest extends AnalyzerTestBase {

    /**
     * A dictionary table with a primary key, used by the tests that need one known difference or
     * one missing table.
     */
    private static final String INVENTORY = "<table name=\"Inventory\"><column name=\"ID\" data-type=\"BIGINT\" nullable=\"false\"/>"
            + "<column name=\"NAME\" data-type=\"CHAR\" max-size=\"50\"/><column name=\"QTY\" data-type=\"INTEGER\"/>"
            + "<primary-key name=\"Inventory_PK\" columns=\"ID\"/></table>";

    @Test
    void scheduledServiceRunsEveryPeriodMovesItsLogsAndStopsOnRequest() throws Exception {
        // A short start delay and a tiny period, so that several runs can finish within the
        // 60-second wait.
        home.set("startDelay", "1").set("periodicDelay", "0.00002");
        Process service = home.start();
        long deadline = System.currentTimeMillis() + 60000;
        // Polls every 200 ms until two runs have finished with STATUS 0 or the deadline passes;
        // the assertions below catch a timeout.
        while (query("SELECT ID FROM DBAnalyzerStatus WHERE STATUS = 0").size() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertTrue(service.isAlive(), "the service keeps running between runs");
        // The service reads "stop" from its standard input, and the flush pushes the line through
        // before the wait begins.
        service.getOutputStream().write("stop\n".getBytes(StandardCharsets.UTF_8));
        service.getOutputStream().flush();
        assertTrue(service.waitFor(30, TimeUnit.SECONDS), "stop ends the schedule and the JVM");

        List<Map<String, Object>> runs = query("SELECT NAME, STATUS FROM DBAnalyzerStatus");
        assertTrue(runs.size() >= 2, "runs: " + runs);
        for (Map<String, Object> run : runs) {
            assertEquals(0, run.get("STATUS"));
            // Each run's log is moved to a folder named after the run under logs/DBAnalyzer and
            // copied to a matching folder under conf/DBAnalyzer.
            assertTrue(exists(tmp, "logs/DBAnalyzer/" + run.get("NAME") + "/DBAnalyzer_0.txt"), "log moved for " + run);
            assertTrue(exists(tmp, "conf/DBAnalyzer/" + run.get("NAME") + "/DBAnalyzer_0.txt"), "log copied for " + run);
        }
        assertEquals(0, tableStatus().get("DBAnalyzerTableStatus").get("COLUMNSTATUS"));
    }

    @Test
    void nextStartResumesAnInterruptedRun() throws Exception {
        // Plants an interrupted run (STATUS 2) whose MetaTable row is already finished, while
        // OPMAudit has only its keys.
        sql("INSERT INTO DBAnalyzerStatus (ID, NAME, BUILDNUMBER, DBTYPE, STARTTIME, STATUS) "
                        + "VALUES (5, 'DBAnalyzerStatus_20260101_000000', 124100, 'POSTGRESQL', now(), 2)",
                "INSERT INTO DBAnalyzerTableStatus VALUES (5, 'MetaTable', NULL, 0, 0, 0, 0, 0, 0, 0, 0, 'done before')",
                "INSERT INTO DBAnalyzerTableStatus (ANALYZERID, TABLENAME) VALUES (5, 'OPMAudit')");
        home.runOnce();

        // The run reuses row 5 instead of adding a new one, and ends it with STATUS 0.
        assertEquals(List.of(Map.of("id", 5L, "status", 0)), query("SELECT ID, STATUS FROM DBAnalyzerStatus"));
        Map<String, Map<String, Object>> status = tableStatus();
        assertEquals("done before", status.get("MetaTable").get("REMARKS"), "a finished table is not analysed again");
        // A null STARTTIME shows that MetaTable was skipped; OPMAudit, still open, gets analysed
        // and a STARTTIME.
        assertNull(status.get("MetaTable").get("STARTTIME"));
        assertEquals(0, status.get("OPMAudit").get("TABLEANALYSISSTATUS"));
        assertNotNull(status.get("OPMAudit").get("STARTTIME"));
        // DBAnalyzerStatus had no row in the old run and is analysed too.
        assertEquals(0, status.get("DBAnalyzerStatus").get("INDEXSTATUS"));
        // The resumed run logs into the old run's folder.
        assertTrue(exists(tmp, "logs/DBAnalyzer/DBAnalyzerStatus_20260101_000000/DBAnalyzer_0.txt"));
    }

    @Test
    void oneRunOnRequestWritesTheErrorFile() throws Exception {
        // The properties file given as the program argument supplies isExternalCall in place of
        // runOnce. Patch/P1 must exist, because -Dpatchversion=P1 makes the error file go there.
        home.dictionary(INVENTORY).file("Patch/P1/.keep", "").file("custom.properties", "isExternalCall=true\n");
        AnalyzerHome.Result result = home.run("-Dpatchversion=P1", tmp.resolve("custom.properties").toString());

        assertEquals(0, result.exitCode(), result.output());
        // Inventory is in DD but not in the DB, so the error file lists it under
        // TABLEANALYSISSTATUS, and the run ends with STATUS 1.
        assertEquals("Inventory=TABLEANALYSISSTATUS\n", AnalyzerHome.read(tmp.resolve("Patch/P1/dbhealthtables.err")));
        assertEquals(1, query("SELECT STATUS FROM DBAnalyzerStatus").get(0).get("STATUS"));
    }

    @Test
    void progressWindowShowsTheRunAndCloses() throws Exception {
        // The window needs a display, so without one the test fails at this point.
        assertNotNull(System.getenv("DISPLAY"), "the tests run under Xvfb (xvfb-run)");
        home.set("isPPMInvokedUsingGUI", "true");
        AnalyzerHome.Result result = home.runOnce();

        assertEquals(0, result.exitCode(), result.output());
        assertFalse(result.output().contains("Exception"), result.output());
        assertTrue(home.log().contains("Going to initialize progress bar GUI"));
        assertEquals(0, query("SELECT STATUS FROM DBAnalyzerStatus").get(0).get("STATUS"));
    }

    @Test
    void stoppedPostgresIsStartedForTheRunAndStoppedAfter() throws Exception {
        try {
            // Stops the cluster; the finally block starts it again if the port is still shut, so
            // that later tests have a database.
            assertEquals(0, new ProcessBuilder("pg_ctlcluster", AnalyzerHome.CLUSTER, "stop").inheritIO().start().waitFor());
            AnalyzerHome.Result result = home.runOnce();
            assertEquals(0, result.exitCode(), result.output());
            assertTrue(result.output().contains("End Time of the DBAnalyzer"), result.output());
            // The server is stopped again once the run is over.
            assertFalse(portAnswers(), "the server is stopped again");
        } finally {
            if (!portAnswers()) {
                new ProcessBuilder("pg_ctlcluster", AnalyzerHome.CLUSTER, "start").inheritIO().start().waitFor();
            }
        }
        // Read only after the finally block, because the run's row can only be queried once the
        // server is up again.
        assertEquals(0, query("SELECT STATUS FROM DBAnalyzerStatus").get(0).get("STATUS"));
        assertTrue(home.log().contains("Successfully started database server."));
    }

    /**
     * True when a TCP connection to port 5432 opens; any failure counts as no answer.
     */
    private static boolean portAnswers() {
        try (Socket socket = new Socket("localhost", 5432)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    void analysisRecordsAndReportsAPlantedDifference() throws Exception {
        home.dictionary(INVENTORY);
        sql("CREATE TABLE Inventory (ID BIGINT NOT NULL, NAME VARCHAR(50), CONSTRAINT Inventory_PK PRIMARY KEY (ID))");
        home.runOnce();

        Map<String, Object> inventory = tableStatus().get("Inventory");
        // The DB table lacks QTY, so code 6b is recorded; the primary key matches, so
        // PRIMARYKEYSTATUS stays at 0.
        assertEquals("6b [QTY] | ", inventory.get("REMARKS"));
        assertEquals(1, inventory.get("COLUMNSTATUS"));
        assertEquals(0, inventory.get("PRIMARYKEYSTATUS"));
        assertEquals(1, query("SELECT STATUS FROM DBAnalyzerStatus").get(0).get("STATUS"));
        String log = home.log();
        // The log holds each table's issue map, and the report lists the tables under each issue
        // type.
        assertTrue(log.contains("TableName : Inventory | Issue Detail : {6b=[QTY]}"), log);
        assertTrue(log.contains("Issue Type - COLUMNSTATUS\nTable List - [Inventory]"), "the report lists the table");
    }

    @Test
    void probeSendsTheNewestRunsStatusToTheCentralServer() throws Exception {
        home.dictionary(INVENTORY);
        // With serverRole 2, batchStartID 7 becomes PROBEID and regionID becomes PROBENAME in the
        // message.
        AnalyzerHome.Result result = home.runOnce("-DserverRole=2", "-DbatchStartID=7", "-DregionID=Region-1");

        long id = (Long) query("SELECT ID FROM DBAnalyzerStatus").get(0).get("ID");
        // STATUS=1 because Inventory is missing from the DB; ANALYZERID is the ID of the run's own
        // row.
        assertTrue(result.output().contains("To central server :: message type 358 | priority 1 | operation 0 | UPDATE DBAnalyzerRegionalStatus SET "
                + "{PROBEID=7, PROBENAME=Region-1, DBTYPE=POSTGRESQL, STATUS=1, ANALYZERID=" + id + "} WHERE (DBAnalyzerRegionalStatus.PROBEID = 7)"),
                result.output());
    }

    @Test
    void mainWithIsStandaloneSaysTheToolIsDisabled() throws Exception {
        // Uses run, not runOnce, yet the JVM still ends with 0 and makes no run.
        AnalyzerHome.Result result = home.run("-DisStandalone=true");

        assertEquals(0, result.exitCode());
        assertTrue(result.output().contains("DBAnalyzer tool is disabled"), result.output());
        assertTrue(query("SELECT ID FROM DBAnalyzerStatus").isEmpty());
    }
}
