// Stand-in for the host server's link to the central server (not rebuilt): a message's payload and operation.
package com.me.opmanager.extranet.remote.communication.fw;

public class DataObject {

    private Object objectData;
    private int operationType;

    public Object getObjectData() { return objectData; }
    public void setObjectData(Object objectData) { this.objectData = objectData; }
    public int getOperationType() { return operationType; }
    public void setOperationType(int operationType) { this.operationType = operationType; }
}
