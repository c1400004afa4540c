// Stand-in of the host platform's flex panel layout for the plug-ins that add panels at run time.
package kd.bos.metadata.form.container;

import java.util.LinkedHashMap;
import java.util.Map;

public class FlexPanelAp {
    private String key;

    public void setKey(String key) {
        this.key = key;
    }

    // The control description a container inserts.
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("key", key);
        control.put("type", "flexpanel");
        return control;
    }
}
