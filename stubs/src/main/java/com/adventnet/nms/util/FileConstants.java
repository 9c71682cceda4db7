// Stand-in for the host server's utilities: the settings files under the server's home.
package com.adventnet.nms.util;

import java.io.File;

public final class FileConstants {

    public static final String DBPARAMS_CONF = PureUtils.rootDir + "conf" + File.separator + "databaseParams.conf";
    public static final String ABOUT_PROPERTIES = PureUtils.rootDir + "conf" + File.separator + "about.properties";

    private FileConstants() {
    }
}
