// Stand-in of the host platform's control for the plug-ins that reach controls of a page.
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

public class Control {
    protected String key;
    protected FormView view;

    // Called by the host when it puts the control on a view.
    public void bind(String key, FormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }
}
