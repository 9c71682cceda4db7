/*
 * Checks what a run records in its status tables and folders: long remarks cut to a fixed length,
 * status 2 for skipped row checks, an unfinished run whose definitions fail to load, a run from an
 * older build replaced by a new one, and the pruning of old run rows and folders.
 */
package jdbc.dbanalyze;

import static jdbc.dbanalyze.AnalyzerHome.exists;
import static jdbc.dbanalyze.AnalyzerHome.query;
import static jdbc.dbanalyze.AnalyzerHome.sql;
import static jdbc.dbanalyze.AnalyzerHome.tableStatus;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** What a run records: status values, remarks, the run's rows and folders, and a discarded old run. */
class StatusRulesTest extends AnalyzerTestBase {

    @Test
    void longRemarksAreCutAndSkippedRowChecksRecordTwo() throws Exception {
        StringBuilder columns = new StringBuilder();
        // Thirty long column names, each missing from the DB, make the 6b remark far longer than
        // the cut.
        for (int i = 0; i < 30; i++) {
            columns.append("<column name=\"COLUMN_WITH_A_VERY_LONG_NAME_THAT_FILLS_THE_REMARKS_OF_ITS_TABLE_QUICKLY_").append(i).append("\" data-type=\"INTEGER\"/>");
        }
        // doRowAnalysis=false skips the row checks, so their statuses read 2.
        home.set("doRowAnalysis", "false").dictionary("<table name=\"Wide\"><column name=\"ID\" data-type=\"BIGINT\"/>" + columns + "</table>");
        sql("CREATE TABLE Wide (ID BIGINT)");
        home.runOnce();

        Map<String, Map<String, Object>> status = tableStatus();
        String remarks = (String) status.get("Wide").get("REMARKS");
        // The stored remark keeps its first 1950 characters and then ends with the fixed suffix.
        assertEquals(1950 + ".......[Refer logs more information]".length(), remarks.length());
        assertTrue(remarks.startsWith("6b [COLUMN_WITH") && remarks.endsWith(".......[Refer logs more information]"), remarks);
        assertTrue(home.log().contains("Complete remarks for the table ::: Wide"), "the whole remarks are logged");
        assertEquals(List.of(1, 2, 2), List.of(status.get("Wide").get("COLUMNSTATUS"), status.get("Wide").get("DUPLICATEROWSTATUS"),
                status.get("Wide").get("ORPHANEDROWSTATUS")));
        // MetaTable has no column finding but also gets 2 for the skipped row checks.
        assertEquals(List.of(0, 2, 2), List.of(status.get("MetaTable").get("COLUMNSTATUS"), status.get("MetaTable").get("DUPLICATEROWSTATUS"),
                status.get("MetaTable").get("ORPHANEDROWSTATUS")));
    }

    @Test
    void runWhoseDefinitionsCannotBeLoadedStaysUnfinished() throws Exception {
        // Without MetaTable, loading the dynamic tables fails and the run stops before reporting
        // any table.
        sql("DROP TABLE MetaTable");
        home.runOnce();

        assertEquals(2, query("SELECT STATUS FROM DBAnalyzerStatus").get(0).get("STATUS"), "the next start resumes it");
        assertTrue(query("SELECT * FROM DBAnalyzerTableStatus").isEmpty(), "no table is reported on empty definitions");
        assertTrue(home.log().contains("Caused by: java.lang.Exception: Exception occured while loading dynamic tables list"), home.log());
    }

    @Test
    void runFromAnOlderBuildIsDiscardedAndAFreshRunStarts() throws Exception {
        // Build 124000 is older than the 124100 that new runs record, so this run and its table
        // row are discarded rather than resumed.
        sql("INSERT INTO DBAnalyzerStatus (ID, NAME, BUILDNUMBER, STARTTIME, STATUS) VALUES (50, 'DBAnalyzerStatus_20260101_000000', 124000, now(), 2)",
                "INSERT INTO DBAnalyzerTableStatus VALUES (50, 'MetaTable', NULL, 0, 0, 0, 0, 0, 0, 0, 0, 'done before')");
        home.runOnce();

        List<Map<String, Object>> runs = query("SELECT ID, BUILDNUMBER, DBTYPE, STATUS FROM DBAnalyzerStatus");
        assertEquals(1, runs.size(), runs.toString());
        assertEquals(List.of(124100L, "POSTGRESQL", 0), List.of(runs.get(0).get("BUILDNUMBER"), runs.get(0).get("DBTYPE"), runs.get(0).get("STATUS")));
        assertTrue(query("SELECT * FROM DBAnalyzerTableStatus WHERE ANALYZERID = 50").isEmpty(), "the old run's table rows go with it");
        // The fresh run reports the dictionary's tables, with nothing added by this test.
        assertEquals(4, tableStatus().size());
    }

    @Test
    void oldestRunRowGoesAndNineOldRunFoldersAreKept() throws Exception {
        // Twelve finished runs, named for days 10 to 21, all started 100 days ago, each with a log
        // folder and a conf folder.
        for (int i = 10; i < 22; i++) {
            sql("INSERT INTO DBAnalyzerStatus (NAME, BUILDNUMBER, STARTTIME, STATUS) VALUES ('DBAnalyzerStatus_202601" + i + "_000000', 124100, now() - interval '100 days', 0)");
            Files.createDirectories(tmp.resolve("logs/DBAnalyzer/DBAnalyzerStatus_202601" + i + "_000000"));
            Files.createDirectories(tmp.resolve("conf/DBAnalyzer/DBAnalyzerStatus_202601" + i + "_000000"));
        }
        home.runOnce();

        // 12 old rows plus the new run, less the oldest (day 10), leaves 12.
        assertEquals(12, query("SELECT ID FROM DBAnalyzerStatus").size(), "one old row goes for the new one");
        assertFalse(query("SELECT NAME FROM DBAnalyzerStatus").contains(Map.of("name", "DBAnalyzerStatus_20260110_000000")));
        for (String folder : List.of("logs", "conf")) {
            for (int i = 10; i < 22; i++) {
                // Folders for days 10 to 12 are removed and the nine for days 13 to 21 are kept;
                // the new run's own folder is not among those checked.
                assertEquals(i >= 13, exists(tmp, folder + "/DBAnalyzer/DBAnalyzerStatus_202601" + i + "_000000"), folder + " " + i);
            }
        }
    }
}
