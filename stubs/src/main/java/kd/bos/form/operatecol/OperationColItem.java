// Stand-in of the host platform's operation column item for the plug-ins that hide row operations.
package kd.bos.form.operatecol;

public class OperationColItem {
    private final String operationKey;
    private boolean visible = true;

    public OperationColItem(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
