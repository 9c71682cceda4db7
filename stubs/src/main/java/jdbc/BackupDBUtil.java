// Stand-in for the host server's database utility: reads a databaseParams.conf, a properties file with
// url, driverName, userName and password, and derives from the JDBC url the keys that the callers read:
// dbServerName (POSTGRESQL or MSSQL), hostName, port and dbName.
package jdbc;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackupDBUtil {

    private static final BackupDBUtil INSTANCE = new BackupDBUtil();
    private static final Pattern POSTGRES_URL = Pattern.compile("jdbc:postgresql://([^:/]+)(?::(\\d+))?/([^?]+).*");
    private static final Pattern MSSQL_URL = Pattern.compile("jdbc:sqlserver://([^:;]+)(?::(\\d+))?.*?(?:databaseName=([^;]+)).*", Pattern.CASE_INSENSITIVE);

    private BackupDBUtil() {
    }

    public static BackupDBUtil getInstance() {
        return INSTANCE;
    }

    public Properties getDBProps(String fileName) throws Exception {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(fileName)) {
            props.load(in);
        }
        String url = props.getProperty("url", "");
        Matcher postgres = POSTGRES_URL.matcher(url);
        Matcher mssql = MSSQL_URL.matcher(url);
        Matcher m = postgres.matches() ? postgres : mssql.matches() ? mssql : null;
        if (m == null) {
            throw new IllegalArgumentException("Unknown database url in " + fileName + ": " + url);
        }
        props.setProperty("dbServerName", m == postgres ? "POSTGRESQL" : "MSSQL");
        props.setProperty("hostName", m.group(1));
        props.setProperty("port", m.group(2) != null ? m.group(2) : m == postgres ? "5432" : "1433");
        props.setProperty("dbName", m.group(3));
        return props;
    }
}
