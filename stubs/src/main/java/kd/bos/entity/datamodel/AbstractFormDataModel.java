// Stand-in of the host platform's form data model for the plug-ins that read and write a page's data.
package kd.bos.entity.datamodel;

import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.DataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/**
 * Keeps one data row and routes each field read or write through owner to the header or an entry
 * row. setValue passes the new and old value to the onChange consumer, except between beginInit
 * and endInit.
 */
public class AbstractFormDataModel implements IDataModel {
    private DynamicObject data;
    private final Consumer<PropertyChangedArgs> onChange;
    private boolean init;
    private boolean dataChanged;

    // onChange receives every value change made outside beginInit/endInit.
    public AbstractFormDataModel(DynamicObject data, Consumer<PropertyChangedArgs> onChange) {
        this.data = data;
        this.onChange = onChange;
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    // The host puts a freshly loaded row in (refresh of a bill).
    public void setDataEntity(DynamicObject data) {
        this.data = data;
    }

    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    public void setValue(String key, Object value, int row) {
        DynamicObject target = owner(key, row);
        Object old = target.get(key);
        target.set(key, value);
        if (!init) {
            IDataEntityProperty property = target.getDynamicObjectType().getProperty(key);
            onChange.accept(new PropertyChangedArgs(this, property, new ChangeData[]{new ChangeData(target.get(key), old)}));
        }
    }

    public Object getValue(String key) {
        return owner(key, -1).get(key);
    }

    // The row holding the field: with a row index an entry having the field comes first, without one
    // the header does; row -1 of an entry means its first row.
    public DynamicObject owner(String key, int row) {
        Map<String, IDataEntityProperty> properties = data.getDynamicObjectType().getProperties();
        if (row < 0 && properties.containsKey(key)) {
            return data;
        }
        for (IDataEntityProperty p : properties.values()) {
            DataEntityProperty d = (DataEntityProperty) p;
            if ("entry".equals(d.getKind()) && d.getRowType().getProperty(key) != null) {
                return data.getDynamicObjectCollection(d.getName()).get(Math.max(row, 0));
            }
        }
        return data;
    }

    public DynamicObjectCollection getEntryEntity(String entry) {
        return data.getDynamicObjectCollection(entry);
    }

    public DynamicObjectCollection getEntityEntity(String entry) {
        return getEntryEntity(entry);
    }

    public int createNewEntryRow(String entry) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        rows.addNew();
        return rows.size() - 1;
    }

    public void batchCreateNewEntryRow(String entry, int count) {
        for (int i = 0; i < count; i++) {
            createNewEntryRow(entry);
        }
    }

    public void batchCreateNewEntryRow(String entry, TableValueSetter values) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        for (Map<String, Object> valuesOfRow : values.getRows()) {
            DynamicObject row = rows.addNew();
            for (Map.Entry<String, Object> v : valuesOfRow.entrySet()) {
                row.set(v.getKey(), v.getValue());
            }
        }
    }

    public void deleteEntryRow(String entry, int row) {
        getEntryEntity(entry).remove(row);
    }

    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
    }

    public void beginInit() {
        init = true;
    }

    public void endInit() {
        init = false;
    }

    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }
}
