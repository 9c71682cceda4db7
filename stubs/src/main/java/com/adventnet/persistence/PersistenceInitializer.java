// Stand-in for the host's persistence layer: points the data access at the database that conf/databaseParams.conf names.
package com.adventnet.persistence;

import java.io.File;
import java.util.Properties;

import jdbc.BackupDBUtil;

public final class PersistenceInitializer {

    private static Properties dbProps;

    private PersistenceInitializer() {
    }

    /** Reads the settings only; the connection is opened on first use, so a server started later is found. */
    public static synchronized void initializeDB(String confPath) throws Exception {
        dbProps = BackupDBUtil.getInstance().getDBProps(confPath + File.separator + "databaseParams.conf");
        DataAccess.reset();
    }

    static synchronized Properties getDBProps() {
        return dbProps;
    }
}
