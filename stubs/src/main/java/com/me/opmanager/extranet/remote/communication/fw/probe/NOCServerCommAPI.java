// Stand-in for the host server's link to the central server, which is not rebuilt: the region ID comes from
// the system property regionID, and sendData writes what it would send to the analyzer's log and to
// standard output instead of sending it.
package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class NOCServerCommAPI {

    private static final NOCServerCommAPI INSTANCE = new NOCServerCommAPI();

    private NOCServerCommAPI() {
    }

    public static NOCServerCommAPI getInstance() {
        return INSTANCE;
    }

    public String getRegionID() {
        return System.getProperty("regionID", "");
    }

    public void sendData(DataObject dataObject, int messageType, int priority) {
        String message = "To central server :: message type " + messageType + " | priority " + priority
                + " | operation " + dataObject.getOperationType() + " | " + dataObject.getObjectData();
        Logger.getLogger("DBAnalyzer").log(Level.INFO, message);
        System.out.println(message);
    }
}
