// Stand-in of the host platform's data model for the plug-ins that read and write a page's data.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    Object getValue(String key);

    DynamicObjectCollection getEntryEntity(String entry);

    int createNewEntryRow(String entry);

    void batchCreateNewEntryRow(String entry, int count);

    void deleteEntryData(String entry);

    void beginInit();

    void endInit();

    void setDataChanged(boolean changed);
}
