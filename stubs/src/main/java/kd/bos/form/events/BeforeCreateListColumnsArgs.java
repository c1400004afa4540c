// Stand-in of the host platform's list column event for the plug-ins that change list columns.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs extends EventObject {
    private List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns) {
        super(source);
        this.listColumns = listColumns;
    }

    // The column of that list field, or null.
    public IListColumn getListColumn(String listFieldKey) {
        for (IListColumn column : listColumns) {
            if (listFieldKey.equals(column.getListFieldKey())) {
                return column;
            }
        }
        return null;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    public void setListColumns(List<IListColumn> listColumns) {
        this.listColumns = listColumns;
    }
}
