// Stand-in of the host platform's row click event for the plug-ins that react to row clicks.
package kd.bos.list.events;

import java.util.EventObject;

public class ListRowClickEvent extends EventObject {
    public ListRowClickEvent(Object source) {
        super(source);
    }
}
