// Stand-in of the host platform's bill status for the plug-ins that open bills.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW
}
