// Stand-in of the host platform's click listener for the plug-ins that react to clicks.
package kd.bos.form.control.events;

import java.util.EventObject;

@FunctionalInterface
public interface ClickListener {
    void click(EventObject e);
}
