// Stand-in of the host platform's button for the plug-ins that listen to button clicks.
package kd.bos.form.control;

import kd.bos.form.control.events.ClickListener;

public class Button extends Control {
    public void addClickListener(ClickListener listener) {
        view.addClickListener(key, listener);
    }
}
