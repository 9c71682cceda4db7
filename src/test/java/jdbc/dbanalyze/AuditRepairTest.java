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
        sql("CREATE TABLE Audit_1 (ID BIGINT NOT NULL, USERNAME VARCHAR(100), OPERATION VARCHAR(250), AUDITTIME BIGINT)",
                "CREATE TABLE Audit_2 (ID BIGINT NOT NULL, DETAILS VARCHAR(100))",
                "INSERT INTO MetaTable VALUES ('Audit_1', 'Audit', -1), ('Audit_2', 'Audit', -1), ('Other_1', 'Other', -1)");
    }

    @Test
    void archivesLikeOpmAuditAreRelabelledAndOthersDropped() throws Exception {
        long before = System.currentTimeMillis();
        home.runOnce();

        List<Map<String, Object>> rows = query("SELECT * FROM MetaTable ORDER BY ARCHIVETABLENAME");
        assertEquals(2, rows.size(), rows.toString());
        assertEquals("OPMAudit", rows.get(0).get("LOOKUPTABLENAME"));
        assertTrue((Long) rows.get(0).get("ENDTIME") >= before, "the archive is closed: " + rows);
        assertEquals(List.of("Other", -1L), List.of(rows.get(1).get("LOOKUPTABLENAME"), rows.get(1).get("ENDTIME")));
        assertTrue(query("SELECT 1 FROM information_schema.tables WHERE table_name = 'audit_2'").isEmpty(), "Audit_2 is dropped");
    }

    @Test
    void disableDBCorrectionLeavesTheArchives() throws Exception {
        home.set("disableDBCorrection", "true").runOnce();

        assertEquals(3, query("SELECT * FROM MetaTable WHERE ENDTIME = -1 AND LOOKUPTABLENAME <> 'OPMAudit'").size());
        assertEquals(1, query("SELECT 1 FROM information_schema.tables WHERE table_name = 'audit_2'").size());
    }
}
