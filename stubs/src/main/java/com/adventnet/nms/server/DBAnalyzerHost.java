// Stand-in for the host server, doing only its part in starting the analyzer: it gets the persistence
// layer and the table details ready from conf/ under the server's home (-Dserver.dir), then calls
// DBAnalyzer.main(args); given a properties file, it calls checkForCustomRulesOnly with those settings
// instead, as the patch installer does. While the scheduled service runs, a line "stop" on standard input
// calls shutdownDBAnalyzerThread().
package com.adventnet.nms.server;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import jdbc.dbanalyze.DBAnalyzer;
import jdbc.dbanalyze.DBAnalyzerUtil;

public final class DBAnalyzerHost {

    private DBAnalyzerHost() {
    }

    public static void main(String[] args) throws Exception {
        new DBAnalyzerUtil().initializeMetaData();
        Thread stopListener = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.trim().equals("stop")) {
                        DBAnalyzer.getInstance().shutdownDBAnalyzerThread();
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        stopListener.setDaemon(true);
        stopListener.start();
        if (args.length > 0) {
            Properties props = new Properties();
            try (InputStream in = new FileInputStream(args[0])) {
                props.load(in);
            }
            DBAnalyzer.getInstance().checkForCustomRulesOnly(props);
        } else {
            DBAnalyzer.main(args);
        }
    }
}
