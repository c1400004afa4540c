// Stand-in of the host platform's pre-open event for the plug-ins that check a form before it opens.
package kd.bos.form.events;

import java.util.EventObject;
import kd.bos.form.FormShowParameter;

/**
 * Wraps a form's show parameter with a settable cancel flag and message.
 */
public class PreOpenFormEventArgs extends EventObject {
    private final FormShowParameter formShowParameter;
    private String cancelMessage;
    private boolean cancel;

    public PreOpenFormEventArgs(Object source, FormShowParameter formShowParameter) {
        super(source);
        this.formShowParameter = formShowParameter;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
