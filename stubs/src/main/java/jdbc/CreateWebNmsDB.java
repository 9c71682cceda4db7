// Stand-in for the host server's database launcher, not rebuilt beyond starting and stopping the local
// PostgreSQL server: the Debian cluster that the system property pgCluster names (default 15/main), through
// pg_ctlcluster, which runs the server as its owner when called as root.
package jdbc;

import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CreateWebNmsDB {

    public static boolean isDemonstarted = false;

    private CreateWebNmsDB() {
    }

    /** Takes name/value pairs (NMS_HOME, URL, CREATE_DB, EXIT); starts the server that answers on the URL's port. */
    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        Matcher m = Pattern.compile("//([^:/;]+)(?::(\\d+))?").matcher(options.getOrDefault("URL", ""));
        String host = m.find() ? m.group(1) : "localhost";
        int port = m.group(2) != null ? Integer.parseInt(m.group(2)) : 5432;
        pgCtlCluster("start");
        for (int i = 0; i < 120 && !isDemonstarted; i++) {
            try (Socket socket = new Socket(host, port)) {
                isDemonstarted = true;
            } catch (Exception e) {
                Thread.sleep(500);
            }
        }
    }

    public static void stopPgsqld() throws Exception {
        pgCtlCluster("stop");
        isDemonstarted = false;
    }

    private static void pgCtlCluster(String action) throws Exception {
        Process process = new ProcessBuilder("pg_ctlcluster", System.getProperty("pgCluster", "15/main"), action).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new Exception("pg_ctlcluster " + action + " failed with exit code " + process.exitValue());
        }
    }
}
