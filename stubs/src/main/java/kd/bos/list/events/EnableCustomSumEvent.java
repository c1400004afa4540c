// Stand-in of the host platform's custom sum event for the plug-ins that switch list sums.
package kd.bos.list.events;

import java.util.EventObject;

public class EnableCustomSumEvent extends EventObject {
    private boolean enableCustomSum;

    public EnableCustomSumEvent(Object source) {
        super(source);
    }

    public boolean isEnableCustomSum() {
        return enableCustomSum;
    }

    public void setEnableCustomSum(boolean enableCustomSum) {
        this.enableCustomSum = enableCustomSum;
    }
}
