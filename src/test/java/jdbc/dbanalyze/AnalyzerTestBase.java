package jdbc.dbanalyze;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Gives each test its own server home and an empty test database, and clears the database afterwards. */
abstract class AnalyzerTestBase {

    @TempDir
    Path tmp;
    AnalyzerHome home;

    /**
     * Building the home also resets the shared database, so every test starts from schema.sql
     * alone.
     */
    @BeforeEach
    void createHome() throws Exception {
        home = new AnalyzerHome(tmp);
    }

    /**
     * Clearing afterwards keeps tables planted by one test out of the next one, even when that
     * test fails.
     */
    @AfterEach
    void clearDatabase() throws Exception {
        AnalyzerHome.clearDatabase();
    }

    /** A table element of the dictionary format: columns ID BIGINT and C1 INTEGER, then the given parts. */
    static String table(String name, String parts) {
        return "<table name=\"" + name + "\"><column name=\"ID\" data-type=\"BIGINT\" nullable=\"false\"/>"
                + "<column name=\"C1\" data-type=\"INTEGER\" nullable=\"false\"/>" + parts + "</table>\n";
    }

    /**
     * Each finding is matched as a substring of REMARKS. A prefix such as "18b
     * {UK1_UK={unique-key-columns=" passes whatever follows it.
     */
    static void assertRemarks(Map<String, Map<String, Object>> status, String table, String... findings) {
        String remarks = (String) status.get(table).get("REMARKS");
        for (String finding : findings) {
            assertTrue(remarks.contains(finding), table + " remarks " + remarks + " lack " + finding);
        }
    }
}
