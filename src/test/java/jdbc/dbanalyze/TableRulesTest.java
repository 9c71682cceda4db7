/*
 * Runs the analyzer against XML definitions and a live schema, then checks the result row of each
 * table. Each test writes the dictionary and the table details through home, creates tables with
 * sql and calls runOnce. It then reads tableStatus(), a map from table name to column values such
 * as the statuses and REMARKS.
 */
package jdbc.dbanalyze;

import static jdbc.dbanalyze.AnalyzerHome.sql;
import static jdbc.dbanalyze.AnalyzerHome.tableStatus;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Table-level findings: missing in TD, in DB or both, stale, template and skipped dynamic tables. */
class TableRulesTest extends AnalyzerTestBase {

    /**
     * Filled with the table name, e.g. InDbOnly_PK on ID, so it matches the CONSTRAINT names in
     * the CREATE TABLE statements.
     */
    private static final String PK = "<primary-key name=\"%s_PK\" columns=\"ID\"/>";

    /**
     * InDbOnly has no table details, NotInDb has no database table, NowhereElse has neither,
     * StaleInTd has no dictionary entry, and Template1 is a dictionary template.
     */
    @Test
    void missingStaleAndTemplateTables() throws Exception {
        String inDb = table("InDbOnly", String.format(PK, "InDbOnly"));
        String notInDb = table("NotInDb", String.format(PK, "NotInDb"));
        // The replace puts template="true" after the name attribute, so it relies on table()
        // writing name="Template1" exactly.
        home.dictionary(inDb + notInDb + table("NowhereElse", "") + table("Template1", "").replace("name=\"Template1\"", "name=\"Template1\" template=\"true\""))
            .tableDetails(notInDb + table("StaleInTd", ""));
        sql("CREATE TABLE InDbOnly (ID BIGINT NOT NULL, C1 INTEGER NOT NULL, CONSTRAINT InDbOnly_PK PRIMARY KEY (ID))");
        home.runOnce();

        Map<String, Map<String, Object>> status = tableStatus();
        assertEquals("1 | ", status.get("InDbOnly").get("REMARKS"));
        assertEquals("2 | ", status.get("NotInDb").get("REMARKS"));
        // NowhereElse lacks what each of the two rows above lacks, so it gets both codes, each
        // followed by " | ".
        assertEquals("1 | 2 | ", status.get("NowhereElse").get("REMARKS"));
        // The table found only in the table details is keyed in lower case.
        assertEquals("3 | ", status.get("staleintd").get("REMARKS"));
        for (String table : List.of("InDbOnly", "NotInDb", "NowhereElse", "staleintd")) {
            assertStatuses(status.get(table), 1, 2);
        }
        assertStatuses(status.get("Template1"), 2, 2);
        assertEquals("template table, hence it is skipped for analysis", status.get("Template1").get("REMARKS"));
        assertStatuses(status.get("OPMAudit"), 0, 0);
    }

    @Test
    void closedArchivesAndListedDynamicTablesAreSkipped() throws Exception {
        String alarm = table("Alarm", String.format(PK, "Alarm") + "<index name=\"Alarm_IDX\" columns=\"C1\"/>");
        // In MetaTable, Alarm_1 has ENDTIME -1 and is expected as an open archive, while Alarm_2
        // has 1000 and is expected as a closed one.
        home.set("skipDynamicTables", "true").set("doCurrentTableAnalysis", "true")
            .file("conf/DynamicTables.properties", "MetaTable=ARCHIVETABLENAME,ENDTIME\nReportDef=TABLENAME,ENDTIME\n")
            .dictionary(alarm + table("Report_1", "")).tableDetails(alarm + table("Alarm_1", "") + table("Report_1", ""));
        sql("CREATE TABLE Alarm (ID BIGINT NOT NULL, C1 INTEGER NOT NULL, CONSTRAINT Alarm_PK PRIMARY KEY (ID))",
                "CREATE INDEX Alarm_IDX ON Alarm (C1)",
                "CREATE TABLE Alarm_1 (ID BIGINT NOT NULL, C1 INTEGER NOT NULL)",
                "CREATE TABLE ReportDef (TABLENAME VARCHAR(50), ENDTIME BIGINT)",
                "INSERT INTO ReportDef VALUES ('Report_1', 5), ('Report_2', -1)",
                "INSERT INTO MetaTable VALUES ('Alarm_1', 'Alarm', -1), ('Alarm_2', 'Alarm', 1000)");
        home.runOnce();

        Map<String, Map<String, Object>> status = tableStatus();
        assertFalse(status.containsKey("Alarm_2"), "a closed archive is left out");
        assertFalse(status.containsKey("Report_1"), "a table that DynamicTables.properties names is left out");
        Map<String, Object> open = status.get("Alarm_1");
        // Alarm_1 has Alarm's columns but neither its primary key nor its index, and those are the
        // two aspects expected at 2.
        assertEquals(List.of(0, 0, 2, 0, 0, 2), List.of(open.get("TABLEANALYSISSTATUS"), open.get("COLUMNSTATUS"), open.get("PRIMARYKEYSTATUS"),
                open.get("FOREIGNKEYSTATUS"), open.get("UNIQUEKEYSTATUS"), open.get("INDEXSTATUS")), "an open archive is analysed: " + open);
        assertStatuses(status.get("Alarm"), 0, 0);
    }

    /** The table status, and every per-aspect status. */
    private static void assertStatuses(Map<String, Object> row, int table, int aspects) {
        assertEquals(table, row.get("TABLEANALYSISSTATUS"), row.toString());
        for (String column : List.of("COLUMNSTATUS", "PRIMARYKEYSTATUS", "FOREIGNKEYSTATUS", "UNIQUEKEYSTATUS", "INDEXSTATUS",
                "DUPLICATEROWSTATUS", "ORPHANEDROWSTATUS")) {
            // row.get returns Object, so the int boxes to Integer, and a status read back as Long
            // 2 would not equal 2.
            assertEquals(aspects, row.get(column), column + " " + row);
        }
    }
}
