// Stand-in of the host platform's operation for the plug-ins that read operation keys.
package kd.bos.form.operate;

public class AbstractOperate {
    private final String operateKey;

    public AbstractOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
