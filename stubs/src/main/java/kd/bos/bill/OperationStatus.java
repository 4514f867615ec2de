// 替身：苍穹 kd.bos.bill.OperationStatus
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT
}
