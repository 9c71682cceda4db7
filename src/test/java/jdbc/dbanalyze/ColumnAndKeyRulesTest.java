/*
 * Builds one table per rule family in a dictionary (DD), in table details (TD) and in the database
 * (DB), so that every code from 6 to 19 turns up in each of the passes a, b and c. One run is then
 * made, and each table's REMARKS and status columns are checked. Two further tables check how
 * column lengths are read from _c check constraints on unsized VARCHAR columns.
 */
package jdbc.dbanalyze;

import static jdbc.dbanalyze.AnalyzerHome.sql;
import static jdbc.dbanalyze.AnalyzerHome.tableStatus;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Codes 6 to 19, each in its three passes: a (DD vs TD), b (DD vs DB) and c (TD vs DB, for tables that
 * differ in a), and column lengths read from check constraints.
 */
class ColumnAndKeyRulesTest extends AnalyzerTestBase {

    /**
     * Turns SQL-like type text into a column element: "CHAR(50)" gives data-type CHAR with
     * max-size 50, because the first regex cuts everything from "(" and the second keeps only the
     * digits inside the brackets; "BIGINT" has no bracket and gets no max-size.
     */
    private static String column(String name, String type) {
        return "<column name=\"" + name + "\" data-type=\"" + type.replaceAll("\\(.*", "") + "\""
                + (type.contains("(") ? " max-size=\"" + type.replaceAll(".*\\((\\d+)\\)", "$1") + "\"" : "") + "/>";
    }

    private static String key(String kind, String name, String columns) {
        return "<" + kind + " name=\"" + name + "\" columns=\"" + columns + "\"/>";
    }

    /**
     * Every foreign key goes from C1 to FKM.ID; an empty onDelete writes on-delete="".
     */
    private static String fk(String name, String onDelete) {
        return "<foreign-key name=\"" + name + "\" reference-table=\"FKM\" columns=\"C1\" reference-columns=\"ID\" on-delete=\"" + onDelete + "\"/>";
    }

    @Test
    void eachFamilyIsFoundInEachPass() throws Exception {
        // FKM is the same in DD, TD and DB, so only the tables under test differ.
        String fkm = table("FKM", key("primary-key", "FKM_PK", "ID"));
        // In each key family, table 1 has the key in DD only, table 2 has it in TD only, and table
        // 3 has it in both DD and TD but with a different name, columns or rule. The DB side is
        // arranged so that each pass reports one of three codes: missing (10, 13, 16), extra (11,
        // 14, 17) or differing (12, 15, 18). Indexes use 19 for each of their cases.
        home.dictionary(fkm
                + "<table name=\"COLS\">" + column("ID", "BIGINT") + column("C1", "CHAR(50)") + column("C2", "INTEGER") + column("C3", "CHAR(10)") + "</table>"
                + table("PK1", key("primary-key", "PK1_PK", "ID")) + table("PK2", "") + table("PK3", key("primary-key", "PK3_PK", "ID"))
                + table("FK1", fk("FK1_FK", "")) + table("FK2", "") + table("FK3", fk("FK3_FK", ""))
                + table("UK1", key("unique-key", "UK1_UK", "C1")) + table("UK2", "") + table("UK3", key("unique-key", "UK3_UK", "C1"))
                + table("IDX", key("index", "IDX_A", "C1"))
                + "<table name=\"CHK\">" + column("ID", "BIGINT") + column("NAME", "CHAR(50)") + column("DESCR", "CHAR(20)") + "</table>"
                + "<table name=\"CHK2\">" + column("ID", "BIGINT") + column("NAME", "CHAR(10)") + column("DESCR", "CHAR(10)") + "</table>");
        home.tableDetails(fkm
                + "<table name=\"COLS\">" + column("ID", "BIGINT") + column("C1", "CHAR(40)") + column("C2", "BIGINT") + column("C4", "INTEGER") + "</table>"
                + table("PK1", "") + table("PK2", key("primary-key", "PK2_PK", "ID,C1")) + table("PK3", key("primary-key", "PK3_TD", "ID"))
                + table("FK1", "") + table("FK2", fk("FK2_FK", "")) + table("FK3", fk("FK3_FK", "CASCADE"))
                + table("UK1", "") + table("UK2", key("unique-key", "UK2_UK", "C1")) + table("UK3", key("unique-key", "UK3_UK", "ID"))
                + table("IDX", key("index", "IDX_B", "C1"))
                + "<table name=\"CHK\">" + column("ID", "BIGINT") + column("NAME", "CHAR(50)") + column("DESCR", "CHAR(20)") + "</table>"
                + "<table name=\"CHK2\">" + column("ID", "BIGINT") + column("NAME", "CHAR(10)") + column("DESCR", "CHAR(10)") + "</table>");
        // Names read from the DB are reported in lower case (c5, pk1_other), while names read from
        // DD or TD keep their case.
        String cols = "(ID BIGINT NOT NULL, C1 INTEGER NOT NULL";
        sql("CREATE TABLE FKM " + cols + ", CONSTRAINT FKM_PK PRIMARY KEY (ID))",
                "CREATE TABLE COLS (ID BIGINT, C1 VARCHAR(30), C2 BOOLEAN, C5 INTEGER)",
                "CREATE TABLE PK1 " + cols + ", CONSTRAINT PK1_OTHER PRIMARY KEY (ID))",
                "CREATE TABLE PK2 " + cols + ", CONSTRAINT PK2_PK PRIMARY KEY (ID))",
                "CREATE TABLE PK3 " + cols + ")",
                "CREATE TABLE FK1 " + cols + ", CONSTRAINT FK1_FK FOREIGN KEY (C1) REFERENCES FKM (ID) ON DELETE CASCADE)",
                "CREATE TABLE FK2 " + cols + ", CONSTRAINT FK2_FK FOREIGN KEY (C1) REFERENCES FKM (ID) ON DELETE CASCADE)",
                "CREATE TABLE FK3 " + cols + ")",
                "CREATE TABLE UK1 " + cols + ", CONSTRAINT UK1_UK UNIQUE (ID, C1))",
                "CREATE TABLE UK2 " + cols + ", CONSTRAINT UK2_UK UNIQUE (C1, ID))",
                "CREATE TABLE UK3 " + cols + ")",
                "CREATE TABLE IDX " + cols + ")",
                "CREATE TABLE CHK (ID BIGINT, NAME VARCHAR CONSTRAINT CHK_NAME_c CHECK (length(NAME::text) <= 50), "
                        + "DESCR VARCHAR CONSTRAINT CHK_DESCR_c CHECK (length(DESCR::text) <= 30))",
                "CREATE TABLE CHK2 (ID BIGINT, NAME VARCHAR(10) CONSTRAINT CHK2_NAME_c CHECK (NAME <> ''), DESCR VARCHAR(10))");
        // A one-off run, so the JVM ends once the analysis is done.
        home.runOnce();

        Map<String, Map<String, Object>> status = tableStatus();
        // COLS: C3 is only in DD (6), C4 is only in TD and C5 only in DB (7), C1 has the lengths
        // 50/40/30 (8), and C2 has the types INTEGER/BIGINT/BOOLEAN (9).
        assertRemarks(status, "COLS", "6a [C3]", "7a [C4]", "8a {C1=40}", "9a {C2=BIGINT}",
                "6b [C3]", "7b [c5]", "8b {C1=30}", "9b {C2=BOOLEAN}", "6c [C4]", "7c [c5]", "8c {C1=30}", "9c {C2=BOOLEAN}");
        assertRemarks(status, "PK1", "10a [PK1_PK]", "12b {PK1_PK={primary-key-name=pk1_other}}", "11c [pk1_other]");
        assertRemarks(status, "PK2", "11a [PK2_PK]", "11b [pk2_pk]", "12c {PK2_PK={primary-key-columns=[id]}}");
        assertRemarks(status, "PK3", "12a {PK3_PK={primary-key-name=PK3_TD}}", "10b [PK3_PK]", "10c [PK3_TD]");
        assertRemarks(status, "FK1", "13a [FK1_FK]", "15b {FK1_FK={foreign-key-constraint=ON-DELETE-CASCADE}}", "14c [fk1_fk]");
        assertRemarks(status, "FK2", "14a [FK2_FK]", "14b [fk2_fk]", "15c {FK2_FK={foreign-key-constraint=ON-DELETE-CASCADE}}");
        assertRemarks(status, "FK3", "15a {FK3_FK={foreign-key-constraint=ON-DELETE-CASCADE}}", "13b [fk3_fk]", "13c [fk3_fk]");
        // Only the prefix is matched; the column list that follows it is not checked.
        assertRemarks(status, "UK1", "16a [UK1_UK]", "18b {UK1_UK={unique-key-columns=", "17c [uk1_uk]");
        assertRemarks(status, "UK2", "17a [UK2_UK]", "17b [uk2_uk]", "18c {UK2_UK={unique-key-columns=");
        assertRemarks(status, "UK3", "18a {UK3_UK={unique-key-columns=[ID]}}", "16b [UK3_UK]", "16c [UK3_UK]");
        assertRemarks(status, "IDX", "19a [IDX_A]", "19b [IDX_A]", "19c [IDX_B]");
        // CHK's DD length for NAME is 50, the same as its check constraint, so only DESCR (20
        // against 30) is reported. Each remark ends with " | ".
        assertEquals("8b {DESCR=30} | ", status.get("CHK").get("REMARKS"), "lengths come from the _c check constraints");
        // The check on CHK2's NAME holds no length, so the declared VARCHAR(10) stands and matches
        // DD.
        assertEquals(0, status.get("CHK2").get("COLUMNSTATUS"), "a _c check without a length sets none: " + status.get("CHK2"));
        for (String[] expected : new String[][] {{"COLS", "COLUMNSTATUS"}, {"PK1", "PRIMARYKEYSTATUS"}, {"FK1", "FOREIGNKEYSTATUS"},
                {"UK1", "UNIQUEKEYSTATUS"}, {"IDX", "INDEXSTATUS"}}) {
            // A structural difference sets 1 in its family's column but leaves TABLEANALYSISSTATUS
            // at 0.
            assertEquals(1, status.get(expected[0]).get(expected[1]), expected[0] + " " + expected[1]);
            assertEquals(0, status.get(expected[0]).get("TABLEANALYSISSTATUS"));
        }
    }
}
