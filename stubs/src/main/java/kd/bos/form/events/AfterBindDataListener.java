// Stand-in of the host platform's after-bind listener for the plug-ins that react to list binding.
package kd.bos.form.events;

import java.util.EventObject;

@FunctionalInterface
public interface AfterBindDataListener {
    void afterBindData(EventObject e);
}
