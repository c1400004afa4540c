// Stand-in of the host platform's value change for the plug-ins that read field changes.
package kd.bos.entity.datamodel.events;

public class ChangeData {
    private final Object newValue;
    private final Object oldValue;

    public ChangeData(Object newValue, Object oldValue) {
        this.newValue = newValue;
        this.oldValue = oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public Object getOldValue() {
        return oldValue;
    }
}
