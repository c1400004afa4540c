// Stand-in of the host platform's container for the plug-ins that add panels at run time.
package kd.bos.form.container;

import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Container extends Control {
    // Each inserted item with a "key" becomes a container of the view (a target for embedded pages).
    public void insertControls(int index, List<Map<String, Object>> items) {
        for (Map<String, Object> item : items) {
            view.addControl((String) item.get("key"), new Container());
        }
    }
}
