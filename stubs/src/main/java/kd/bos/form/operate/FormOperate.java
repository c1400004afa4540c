// Stand-in of the host platform's form operation for the plug-ins that read operation keys.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {

    public FormOperate(String operateKey) {
        super(operateKey);
    }
}
