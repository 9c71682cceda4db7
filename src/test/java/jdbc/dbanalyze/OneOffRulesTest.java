/*
 * Runs once with -DisPPM=true and checks that the error file keeps only what the patch's conf
 * files allow: tables listed in DDModifiedTables.conf, columns named in
 * DDModifiedColumns.properties, and no tables from dbanalyzer_skiptables.conf. The lines are
 * compared as a set, so their order does not matter.
 */
package jdbc.dbanalyze;

import static jdbc.dbanalyze.AnalyzerHome.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/** The error file of a run on request, filtered for the patch installer (-DisPPM=true). */
class OneOffRulesTest extends AnalyzerTestBase {

    @Test
    void isPpmKeepsOnlyListedTablesColumnsAndCodes() throws Exception {
        // Sized and Resized share their columns in DD. In the DB, both have NAME shortened to 40,
        // and Sized also lacks QTY.
        String sized = "<table name=\"Sized\"><column name=\"ID\" data-type=\"BIGINT\"/><column name=\"NAME\" data-type=\"CHAR\" max-size=\"50\"/>"
                + "<column name=\"CODE\" data-type=\"CHAR\" max-size=\"10\"/><column name=\"QTY\" data-type=\"INTEGER\"/></table>";
        // This path is built from -Dpatchversion and -Dcontext.
        String conf = "Patch/P1/ctx/PreInstall/conf/";
        // Listed, Unlisted, skipped and Event_1 are never created in the DB. Only Listed is
        // expected in the result: Unlisted is not listed, skipped is skipped, and Event_1 is
        // listed yet still absent from the result.
        home.dictionary(sized + sized.replace("Sized", "Resized") + table("Listed", "") + table("Unlisted", "") + table("skipped", "")
                + table("Event_1", ""))
            .file(conf + "DDModifiedTables.conf", "Listed\nEvent_1\n")
            .file(conf + "DDModifiedColumns.properties", "Sized=NAME\nResized=CODE\n")
            .file(conf + "dbanalyzer_skiptables.conf", "skipped\n");
        sql("CREATE TABLE Sized (ID BIGINT, NAME VARCHAR(40), CODE VARCHAR(10))",
                "CREATE TABLE Resized (ID BIGINT, NAME VARCHAR(40), CODE VARCHAR(10), QTY INTEGER)");
        home.runOnce("-DisPPM=true", "-Dpatchversion=P1", "-Dcontext=ctx");

        Set<String> lines = new TreeSet<>(AnalyzerHome.read(tmp.resolve("Patch/P1/dbhealthtables.err")).lines().toList());
        // Sized is kept for its listed NAME, while Resized is dropped, because its listed CODE has
        // the same length in DD and the DB.
        assertEquals(Set.of("Listed=TABLEANALYSISSTATUS", "Sized=COLUMNSTATUS"), lines);
    }
}
