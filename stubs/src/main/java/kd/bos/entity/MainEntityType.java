// Stand-in of the host platform's main entity type for running the plug-ins without the platform.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private final String table;

    public MainEntityType(String number, String table) {
        super(number);
        this.table = table;
    }

    /** Table holding the rows; entities naming the same table share rows. */
    public String getTable() {
        return table;
    }
}
