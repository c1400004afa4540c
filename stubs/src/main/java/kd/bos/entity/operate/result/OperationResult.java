// Stand-in of the host platform's operation result for the plug-ins that check operations.
package kd.bos.entity.operate.result;

public class OperationResult {
    private boolean success;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
