// Stand-in of the host platform's list hyperlink event for the plug-ins that react to list links.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickArgs extends EventObject {
    private final String fieldName;
    private final HyperLinkClickEvent hyperLinkClickEvent;
    private boolean cancel;

    public HyperLinkClickArgs(Object source, String fieldName, HyperLinkClickEvent hyperLinkClickEvent) {
        super(source);
        this.fieldName = fieldName;
        this.hyperLinkClickEvent = hyperLinkClickEvent;
    }

    public String getFieldName() {
        return fieldName;
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return hyperLinkClickEvent;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
