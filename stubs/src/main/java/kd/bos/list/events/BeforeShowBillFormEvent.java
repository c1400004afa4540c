// Stand-in of the host platform's before-show-bill event for the plug-ins that adjust bills opened from lists.
package kd.bos.list.events;

import java.util.EventObject;
import kd.bos.form.FormShowParameter;

public class BeforeShowBillFormEvent extends EventObject {
    private final FormShowParameter parameter;

    public BeforeShowBillFormEvent(Object source, FormShowParameter parameter) {
        super(source);
        this.parameter = parameter;
    }

    public FormShowParameter getParameter() {
        return parameter;
    }
}
