// Stand-in of the host platform's row type for running the plug-ins without the platform.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.DataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType implements Serializable {

    private final String name;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Adds a run-time property whose values are only kept on the rows. */
    public void registerProperty(String name, Class<?> type, Object defaultValue, boolean readOnly) {
        properties.putIfAbsent(name, new DataEntityProperty(name, "runtime", null, null, null, defaultValue));
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public Map<String, IDataEntityProperty> getProperties() {
        return properties;
    }
}
