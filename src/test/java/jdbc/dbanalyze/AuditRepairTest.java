/*
 * Checks how a one-off run treats the Audit archive tables listed in MetaTable, and that
 * disableDBCorrection leaves them alone. Before each test, three Audit archives with differing
 * column sets are created, and MetaTable gets one row for each of them plus a row for Other_1,
 * which has no table. The tests then read MetaTable and information_schema to see which rows were
 * relabelled, closed or removed, and which tables were dropped.
 */
package jdbc.dbanalyze;

import static jdbc.dbanalyze.AnalyzerHome.query;
import static jdbc.dbanalyze.AnalyzerHome.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The repair of the Audit archives that MetaTable lists, and disableDBCorrection. */
class AuditRepairTest extends AnalyzerTestBase {

    @BeforeEach
    void createArchives() throws Exception {
        // Audit_1 and Audit_3 hold the same four columns in a different order, while Audit_2 has
        // its own two columns. An ENDTIME of -1 is the value that the tests treat as untouched.
        sql("CREATE TABLE Audit_1 (ID BIGINT NOT NULL, USERNAME VARCHAR(100), OPERATION VARCHAR(250), AUDITTIME BIGINT)",
                "CREATE TABLE Audit_2 (ID BIGINT NOT NULL, DETAILS VARCHAR(100))",
                "CREATE TABLE Audit_3 (ID BIGINT NOT NULL, AUDITTIME BIGINT, USERNAME VARCHAR(100), OPERATION VARCHAR(250))",
                "INSERT INTO MetaTable VALUES ('Audit_1', 'Audit', -1), ('Audit_2', 'Audit', -1), ('Audit_3', 'Audit', -1), ('Other_1', 'Other', -1)");
    }

    @Test
    void archivesLikeOpmAuditAreRelabelledAndOthersDropped() throws Exception {
        // Taken before the run, so that any ENDTIME the run writes can be shown to be no earlier
        // than this.
        long before = System.currentTimeMillis();
        try {
            // A same-named Audit_1 with Audit_2's columns sits in a second schema; the assertions
            // show that the public Audit_1 is still judged by its own columns. The finally block
            // drops this schema even when the run fails.
            sql("CREATE SCHEMA archive", "CREATE TABLE archive.Audit_1 (ID BIGINT NOT NULL, DETAILS VARCHAR(100))");
            home.runOnce();
        } finally {
            sql("DROP SCHEMA archive CASCADE");
        }

        List<Map<String, Object>> rows = query("SELECT * FROM MetaTable ORDER BY ARCHIVETABLENAME");
        // Audit_2's row goes, leaving three; sorted by name, Audit_1 and Audit_3 come first and
        // Other_1 last.
        assertEquals(3, rows.size(), rows.toString());
        for (Map<String, Object> archive : rows.subList(0, 2)) {
            assertEquals("OPMAudit", archive.get("LOOKUPTABLENAME"), "the same columns, in any order: " + rows);
            assertTrue((Long) archive.get("ENDTIME") >= before, "the archive is closed: " + rows);
        }
        assertEquals(List.of("Other", -1L), List.of(rows.get(2).get("LOOKUPTABLENAME"), rows.get(2).get("ENDTIME")));
        // PostgreSQL folds unquoted names to lower case, so information_schema holds 'audit_2'.
        assertTrue(query("SELECT 1 FROM information_schema.tables WHERE table_name = 'audit_2'").isEmpty(), "Audit_2 is dropped");
    }

    @Test
    void disableDBCorrectionLeavesTheArchives() throws Exception {
        home.set("disableDBCorrection", "true").runOnce();

        // All four rows stay open and unrelabelled, and Audit_2 is still there.
        assertEquals(4, query("SELECT * FROM MetaTable WHERE ENDTIME = -1 AND LOOKUPTABLENAME <> 'OPMAudit'").size());
        assertEquals(1, query("SELECT 1 FROM information_schema.tables WHERE table_name = 'audit_2'").size());
    }
}
