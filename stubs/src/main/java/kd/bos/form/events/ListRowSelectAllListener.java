// Stand-in of the host platform's select-all listener for the plug-ins that track list selections.
package kd.bos.form.events;

import java.util.EventObject;

@FunctionalInterface
public interface ListRowSelectAllListener {
    void listRowSelectAll(EventObject e);
}
