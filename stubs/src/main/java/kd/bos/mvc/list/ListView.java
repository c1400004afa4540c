// Stand-in of the host platform's list view for the list plug-ins; its rows and selection live in its billlistap.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {
    public List<IListColumn> columns = new ArrayList<>();
    public boolean enableCustomSum;
    // For a lookup picker: the field it fills, its row, its editor and whether it takes several rows.
    public String lookupField;
    public int lookupRow;
    public BasedataEdit lookupEdit;
    public boolean lookupMulti;

    public ListView(ListShowParameter parameter, FormView parent) {
        super(parameter, parent);
        addControl("billlistap", new BillList());
    }

    public String getBillFormId() {
        return ((ListShowParameter) parameter).getBillFormId();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((BillList) getControl("billlistap")).getSelectedRows();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return ((BillList) getControl("billlistap")).getCurrentSelectedRowInfo();
    }

    public void refresh() {
        ((BillList) getControl("billlistap")).refresh();
    }
}
