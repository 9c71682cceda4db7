/*
 * Plants duplicate rows, orphaned rows, a table listed for orphan deletion, and a table that the
 * analyzer's user cannot read, then makes one patch-installer run. The test checks the remarks and
 * row statuses this records, and which rows stay in the database.
 */
package jdbc.dbanalyze;

import static jdbc.dbanalyze.AnalyzerHome.query;
import static jdbc.dbanalyze.AnalyzerHome.sql;
import static jdbc.dbanalyze.AnalyzerHome.tableStatus;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Row checks on PostgreSQL: duplicate rows, orphaned rows and their deletion, unreadable tables. */
class RowRulesTest extends AnalyzerTestBase {

    /**
     * A foreign key from C1 to Parent.ID; %s takes the table name.
     */
    private static final String ORPHAN_FK = "<foreign-key name=\"%s_FK\" reference-table=\"Parent\" columns=\"C1\" reference-columns=\"ID\"/>";

    @Test
    void duplicateOrphanedAndUnreadableRows() throws Exception {
        // Dup, Orphan and OrphanDel get their keys only in DD, so the DB accepts rows that break
        // them.
        home.dictionary(table("Parent", "<primary-key name=\"Parent_PK\" columns=\"ID\"/>")
                + table("Dup", "<primary-key name=\"Dup_PK\" columns=\"ID\"/><unique-key name=\"Dup_UK\" columns=\"C1\"/>")
                + table("Known", "<primary-key name=\"Known_PK\" columns=\"ID\"/>")
                + table("Orphan", String.format(ORPHAN_FK, "Orphan") + "<foreign-key name=\"Orphan_KFK\" reference-table=\"Known\" columns=\"ID\" reference-columns=\"ID\"/>")
                + table("OrphanDel", String.format(ORPHAN_FK, "OrphanDel"))
                + table("Locked", ""))
            .file("Patch/P1/ctx/PreInstall/conf/orphanedrows.txt", "OrphanDel\n");
        String cols = " (ID BIGINT NOT NULL, C1 INTEGER NOT NULL)";
        // Parent holds only ID 1, so C1 values 2 and 3 are orphaned. Known holds IDs 1 to 4, so
        // Orphan_KFK finds no orphans.
        sql("CREATE TABLE Parent (ID BIGINT NOT NULL, C1 INTEGER NOT NULL, CONSTRAINT Parent_PK PRIMARY KEY (ID))",
                "CREATE TABLE Dup" + cols, "CREATE TABLE Orphan" + cols, "CREATE TABLE OrphanDel" + cols, "CREATE TABLE Locked" + cols,
                "CREATE TABLE Known (ID BIGINT NOT NULL, C1 INTEGER NOT NULL, CONSTRAINT Known_PK PRIMARY KEY (ID))",
                "INSERT INTO Parent VALUES (1, 0)", "INSERT INTO Known VALUES (1, 0), (2, 0), (3, 0), (4, 0)",
                "INSERT INTO Dup VALUES (1, 10), (1, 10), (1, 10), (2, 20), (2, 20), (3, 30)",
                "INSERT INTO Orphan VALUES (1, 1), (2, 2), (3, 3), (4, 3)",
                "INSERT INTO OrphanDel VALUES (1, 1), (2, 2), (3, 3)",
                "REVOKE ALL ON Locked FROM dbanalyzer");
        home.runOnce("-DisPPM=true", "-Dpatchversion=P1", "-Dcontext=ctx");

        Map<String, Map<String, Object>> status = tableStatus();
        // Dup's ID has 1 three times and 2 twice, which gives the 2 in ID=2; C1 likewise repeats
        // two values.
        assertRemarks(status, "Dup", "20 {", "Dup_PK={ID=2}", "Dup_UK={C1=2}");
        assertEquals(1, status.get("Dup").get("DUPLICATEROWSTATUS"));
        // Only C1 appears, with 2 for the orphaned values 2 and 3 over three rows.
        assertRemarks(status, "Orphan", "21 {C1=2} | ");
        assertEquals(1, status.get("Orphan").get("ORPHANEDROWSTATUS"));
        // The orphaned rows 2 and 3 of OrphanDel are deleted, and its status then reads 0.
        assertEquals(List.of(Map.of("id", 1L)), query("SELECT ID FROM OrphanDel"), "orphans of a listed table are deleted");
        assertEquals(0, status.get("OrphanDel").get("ORPHANEDROWSTATUS"));
        assertEquals(4, query("SELECT ID FROM Orphan").size(), "orphans of other tables stay");
        // The revoke makes Locked unreadable: the run records 5a and TABLEANALYSISSTATUS 1 but no
        // column finding.
        assertEquals("5a | ", status.get("Locked").get("REMARKS"));
        assertEquals(1, status.get("Locked").get("TABLEANALYSISSTATUS"));
        assertEquals(0, status.get("Locked").get("COLUMNSTATUS"));
        assertEquals(0, status.get("Parent").get("DUPLICATEROWSTATUS"));
    }
}
