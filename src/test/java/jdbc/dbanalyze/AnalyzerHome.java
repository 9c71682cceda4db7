package jdbc.dbanalyze;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A server home under a temporary folder, built from the shipped conf/ with the test database, and the
 * program started on it in a child JVM through the host's start, as a user runs it.
 */
class AnalyzerHome {

    /**
     * Every test expects a PostgreSQL server on localhost:5432 with this database and the user
     * dbanalyzer/dbanalyzer. Both connect() and the child's databaseParams.conf use this URL.
     */
    static final String DB_URL = "jdbc:postgresql://localhost:5432/dbanalyzer_test";
    /**
     * The cluster that pg_ctlcluster stops and starts. It is also passed to the child as
     * -DpgCluster.
     */
    static final String CLUSTER = System.getenv().getOrDefault("PG_CLUSTER", "15/main");
    /**
     * Read from a path relative to the working directory, so the tests must run from the folder
     * that holds conf/.
     */
    private static final String BASE_DICTIONARY = read(Paths.get("conf", "Server", "data-dictionary.xml"));

    final Path dir;
    final Properties settings = new Properties();

    record Result(int exitCode, String output) {
    }

    AnalyzerHome(Path dir) throws Exception {
        this.dir = dir;
        Files.createDirectories(dir.resolve("conf/Server"));
        // Only these files are copied. DBAnalyzer.properties is loaded into settings instead and
        // written at each start, so set() calls take effect.
        for (String name : List.of("DynamicTables.properties", "about.properties", "module.xml")) {
            Files.copy(Paths.get("conf", name), dir.resolve("conf").resolve(name));
        }
        try (InputStream in = Files.newInputStream(Paths.get("conf", "DBAnalyzer.properties"))) {
            settings.load(in);
        }
        file("conf/databaseParams.conf", "url=" + DB_URL + "\ndriverName=org.postgresql.Driver\nuserName=dbanalyzer\npassword=dbanalyzer\n");
        // Each home starts with a dictionary of only the shipped tables. Tests add their own
        // tables with dictionary().
        dictionary("");
        // Every home shares one database, so creating a home wipes what any other test left there.
        resetDatabase();
    }

    /** The module's data-dictionary.xml (DD): the shipped tables and these. */
    AnalyzerHome dictionary(String tables) throws IOException {
        // The tables go just before the closing root tag, so the argument must be whole table
        // elements.
        return file("conf/Server/data-dictionary.xml", BASE_DICTIONARY.replace("</data-dictionary>", tables + "</data-dictionary>"));
    }

    /** The module's dd-files.xml, which the host registers as TD in place of its data-dictionary.xml. */
    AnalyzerHome tableDetails(String tables) throws IOException {
        return file("conf/Server/dd-files.xml", BASE_DICTIONARY.replace("</data-dictionary>", tables + "</data-dictionary>"));
    }

    AnalyzerHome set(String key, String value) {
        settings.setProperty(key, value);
        return this;
    }

    AnalyzerHome file(String path, String content) throws IOException {
        Path file = dir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
        return this;
    }

    /** Starts the host in a child JVM; arguments starting with -D are JVM options, the rest go to the program. */
    Process start(String... args) throws IOException {
        // Settings are stored on every start, so set() and settings.clear() after construction
        // reach the next run.
        try (OutputStream out = Files.newOutputStream(dir.resolve("conf/DBAnalyzer.properties"))) {
            settings.store(out, null);
        }
        // The child reuses this JVM and class path. server.dir points the host at this home.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dserver.dir=" + dir, "-DpgCluster=" + CLUSTER));
        // Options placed before the main class are read as JVM system properties. Anything after
        // it becomes a program argument.
        Arrays.stream(args).filter(a -> a.startsWith("-D")).forEach(command::add);
        command.add("com.adventnet.nms.server.DBAnalyzerHost");
        Arrays.stream(args).filter(a -> !a.startsWith("-D")).forEach(command::add);
        // Standard error is merged into output.txt in the home, and run() reads it back. Writing
        // to a file keeps the child from stalling on a full pipe.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve("output.txt").toFile()).start();
    }

    /** Runs the host and waits until its JVM ends. */
    Result run(String... args) throws Exception {
        Process process = start(args);
        // A run longer than 120 s fails the test instead of hanging the build.
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), "the program ends");
        return new Result(process.exitValue(), read(dir.resolve("output.txt")));
    }

    /** A one-off run (isExternalCall=true). */
    Result runOnce(String... args) throws Exception {
        set("isExternalCall", "true");
        return run(args);
    }

    /** Everything that the runs logged, with the reports, from logs/DBAnalyzer and its run folders. */
    String log() throws IOException {
        Path logs = dir.resolve("logs/DBAnalyzer");
        // Files.walk throws if logs/DBAnalyzer does not exist yet.
        try (Stream<Path> files = Files.walk(logs)) {
            // Sorting by path gives the joined text a stable order.
            return files.filter(Files::isRegularFile).sorted().map(AnalyzerHome::read).collect(Collectors.joining("\n"));
        }
    }

    static String read(Path path) {
        try {
            return Files.readString(path);
        } catch (IOException e) {
            // Wraps the checked exception so read() can be used in streams and static
            // initialisers.
            throw new AssertionError(e);
        }
    }

    static Connection connect() throws Exception {
        return DriverManager.getConnection(DB_URL, "dbanalyzer", "dbanalyzer");
    }

    static void sql(String... statements) throws Exception {
        try (Connection c = connect(); Statement st = c.createStatement()) {
            for (String s : statements) {
                st.execute(s);
            }
        }
    }

    static List<Map<String, Object>> query(String sql) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Connection c = connect(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                // Case-insensitive keys let tests look up upper-case names although PostgreSQL
                // reports unquoted labels in lower case. Comparison with Map.of still uses the
                // lower-case labels, as in Map.of("id", 5L).
                Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i), rs.getObject(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** The newest run's DBAnalyzerTableStatus rows by table name. */
    static Map<String, Map<String, Object>> tableStatus() throws Exception {
        Map<String, Map<String, Object>> byTable = new TreeMap<>();
        // max(ID) selects the newest run, as long as IDs grow with each run.
        for (Map<String, Object> row : query("SELECT * FROM DBAnalyzerTableStatus WHERE ANALYZERID = (SELECT max(ID) FROM DBAnalyzerStatus)")) {
            byTable.put((String) row.get("TABLENAME"), row);
        }
        return byTable;
    }

    /** An empty public schema with the analyzer's own tables from db/schema.sql. */
    static void resetDatabase() throws Exception {
        clearDatabase();
        sql(read(Paths.get("db", "schema.sql")));
    }

    static void clearDatabase() throws Exception {
        // CASCADE drops every table in public, including the analyzer's own status tables.
        // resetDatabase() therefore reloads schema.sql.
        sql("DROP SCHEMA IF EXISTS public CASCADE", "CREATE SCHEMA public");
    }

    static boolean exists(Path dir, String path) {
        return new File(dir.toFile(), path).exists();
    }
}
