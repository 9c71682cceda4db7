// Stand-in for the host server's utilities: the server's home folder.
package com.adventnet.nms.util;

import java.io.File;

public final class PureUtils {

    /** The server's home, ending in a separator: the server.dir system property, else the working directory. */
    public static String rootDir = withSeparator(System.getProperty("server.dir", System.getProperty("user.dir")));

    private PureUtils() {
    }

    private static String withSeparator(String dir) {
        return dir.endsWith(File.separator) ? dir : dir + File.separator;
    }
}
