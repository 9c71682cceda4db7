// Stand-in for the host server's utilities: the server's role (2 = probe) and its probe ID, from the
// system properties serverRole and batchStartID; by default the server is no probe.
package com.adventnet.nms.util;

public final class NmsUtil {

    private NmsUtil() {
    }

    public static int getServerRole() {
        return Integer.getInteger("serverRole", 0);
    }

    public static long getBatch_StartID() {
        return Long.getLong("batchStartID", 0L);
    }
}
