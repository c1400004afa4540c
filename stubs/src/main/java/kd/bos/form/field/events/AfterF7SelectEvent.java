// Stand-in of the host platform's after-lookup event for the plug-ins that react to lookups.
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterF7SelectEvent extends EventObject {
    public AfterF7SelectEvent(Object source) {
        super(source);
    }
}
