// Stand-in of the host platform's list plug-in base for the plug-ins the host loads into lists.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.list.events.ListRowClickEvent;

public class AbstractListPlugin extends AbstractFormPlugin {
    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs e) {
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs e) {
    }

    public void setEnableCustomSum(EnableCustomSumEvent e) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs e) {
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    public void listRowClick(ListRowClickEvent e) {
    }

    public void beforeExportFile(BeforeExportFileEvent e) {
    }

    public void afterExportFile(ExportFileEvent e) {
    }
}
