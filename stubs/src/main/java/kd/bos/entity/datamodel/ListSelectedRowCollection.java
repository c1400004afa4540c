// Stand-in of the host platform's selected rows for the plug-ins that read list selections.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    public Object[] getPrimaryKeyValues() {
        Object[] values = new Object[size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = get(i).getPrimaryKeyValue();
        }
        return values;
    }
}
