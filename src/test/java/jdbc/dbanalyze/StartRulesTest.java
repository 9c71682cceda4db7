/*
 * Checks starts that the host refuses: a disabled scheduler, empty settings, and a database other
 * than PostgreSQL that does not answer. For each, the JVM must end with 0, log the reason, and
 * create no DBAnalyzerStatus row.
 */
package jdbc.dbanalyze;

import static jdbc.dbanalyze.AnalyzerHome.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Starts that are refused: no run, and the JVM ends. */
class StartRulesTest extends AnalyzerTestBase {

    /**
     * Uses run rather than runOnce, so that isExternalCall is not set by the helper.
     */
    private void assertRefused(String logLine) throws Exception {
        AnalyzerHome.Result result = home.run();
        assertEquals(0, result.exitCode(), result.output());
        assertTrue(home.log().contains(logLine), home.log());
        assertTrue(query("SELECT ID FROM DBAnalyzerStatus").isEmpty());
    }

    @Test
    void disabledSchedulerAndEmptySettingsRefuseToStart() throws Exception {
        home.set("disableDBAnalyzerScheduler", "true");
        assertRefused("DBAnalyzer Scheduler has been disabled");

        // start then stores an empty properties file.
        home.settings.clear();
        assertRefused("DBAnalyzer.properties is returning null");
        Files.delete(tmp.resolve("conf/DBAnalyzer.properties"));
        assertRefused("DBAnalyzer.properties is returning null");
    }

    @Test
    void unreachableDatabaseOtherThanPostgresIsRefused() throws Exception {
        // The test expects nothing to answer at this SQL Server URL, and the refusal names the
        // server type.
        home.file("conf/databaseParams.conf", "url=jdbc:sqlserver://localhost:14339;databaseName=opm\n"
                + "driverName=com.microsoft.sqlserver.jdbc.SQLServerDriver\nuserName=sa\npassword=sa\n");
        assertRefused("MSSQL server is not running in localhost. Kindly start the db server and try again.");
    }
}
