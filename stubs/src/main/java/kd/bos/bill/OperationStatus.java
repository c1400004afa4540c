// Stand-in of the host platform's form status for the plug-ins that read or set it.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
