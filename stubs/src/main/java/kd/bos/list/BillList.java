// Stand-in of the host platform's bill list control for the plug-ins that read and drive list rows.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.ClearSelectionListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.ListRowSelectAllListener;
import kd.bos.form.events.PackageDataEvent;
import kd.bos.form.events.PackageDataListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Metadata;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    public final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<AfterBindDataListener> bindListeners = new ArrayList<>();
    private final List<SetFilterListener> filterListeners = new ArrayList<>();
    private final List<PackageDataListener> packageListeners = new ArrayList<>();
    private final List<ListRowSelectAllListener> selectAllListeners = new ArrayList<>();
    private final List<ClearSelectionListener> clearListeners = new ArrayList<>();
    // Set by the host: where the rows come from (null: the list shows nothing), the fixed filter and
    // the operation column items of a list placed on a form.
    public ListDataProvider provider;
    public QFilter filter;
    public List<String> operations = Collections.emptyList();
    // Row key -> operation items still visible after packing.
    public final Map<Object, List<String>> visibleOperations = new HashMap<>();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private ListSelectedRow current;
    private List<QFilter> filters = new ArrayList<>();
    private String order;

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public void addAfterBindDataListener(AfterBindDataListener listener) {
        bindListeners.add(listener);
    }

    public void addSetFilterListener(SetFilterListener listener) {
        filterListeners.add(listener);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageListeners.add(listener);
    }

    public void addListRowSelectAllListeners(ListRowSelectAllListener listener) {
        selectAllListeners.add(listener);
    }

    public void addClearSelectionListener(ClearSelectionListener listener) {
        clearListeners.add(listener);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return current;
    }

    public void clearSelection() {
        selected.clear();
        current = null;
        EventObject e = new EventObject(this);
        for (ClearSelectionListener l : clearListeners) {
            l.clearSelection(e);
        }
    }

    public void selectAllRows() {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : rows()) {
            pks.add(row.getPkValue());
        }
        select(pks.toArray());
        EventObject e = new EventObject(this);
        for (ListRowSelectAllListener l : selectAllListeners) {
            l.listRowSelectAll(e);
        }
    }

    // Binds the list again: setFilter on the list page's plug-ins (own list) and the filter listeners,
    // then the after-bind listeners. Rows are read through the provider whenever asked.
    public void refresh() {
        List<QFilter> base = new ArrayList<>();
        if (filter != null) {
            base.add(filter);
        }
        boolean own = view instanceof ListView && "billlistap".equals(key);
        if (own) {
            ListShowParameter lp = (ListShowParameter) view.getFormShowParameter();
            ListFilterParameter lf = lp.getListFilterParameter();
            base.addAll(lf.getQFilters());
            if (lf.getFilter() != null) {
                base.add(lf.getFilter());
            }
            // A list shown for a use org offers only that org's base data (entities with an org field).
            JSONObject meta = Metadata.form(lp.getBillFormId());
            String entity = meta == null || meta.getString("entity") == null ? lp.getBillFormId() : meta.getString("entity");
            if (lp.getUseOrgId() != 0L && Metadata.entity(entity).getProperty("org") != null) {
                base.add(new QFilter("org", "=", lp.getUseOrgId()));
            }
        }
        SetFilterEvent e = new SetFilterEvent(this, base);
        if (own) {
            for (AbstractFormPlugin p : view.plugins) {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).setFilter(e);
                }
            }
        }
        for (SetFilterListener l : filterListeners) {
            l.setFilter(e);
        }
        filters = new ArrayList<>(e.getQFilters());
        filters.addAll(e.getCustomQFilters());
        order = e.getOrderBy();
        EventObject b = new EventObject(this);
        for (AfterBindDataListener l : bindListeners) {
            l.afterBindData(b);
        }
    }

    // The rows the list shows now; with operation items, each row is packed through the listeners.
    public DynamicObject[] rows() {
        if (provider == null) {
            return new DynamicObject[0];
        }
        provider.filters = filters;
        provider.order = order == null ? null : order.trim();
        DynamicObject[] rows = provider.getData(0, Integer.MAX_VALUE).toArray(new DynamicObject[0]);
        for (DynamicObject row : rows) {
            if (operations.isEmpty()) {
                break;
            }
            List<OperationColItem> items = new ArrayList<>();
            for (String op : operations) {
                items.add(new OperationColItem(op));
            }
            PackageDataEvent e = new PackageDataEvent(new ListOperationColumnDesc("operatecol"), row, items);
            for (PackageDataListener l : packageListeners) {
                l.packageData(e);
            }
            List<String> shown = new ArrayList<>();
            for (OperationColItem item : items) {
                if (item.isVisible()) {
                    shown.add(item.getOperationKey());
                }
            }
            visibleOperations.put(row.getPkValue(), shown);
        }
        return rows;
    }

    // Selects the rows with these keys (number taken from the shown row), the last one current.
    public void select(Object... pks) {
        DynamicObject[] rows = rows();
        selected.clear();
        for (Object pk : pks) {
            current = row(rows, pk);
            selected.add(current);
        }
    }

    // The selected-row info of a key: a shown row gives its number too.
    public ListSelectedRow row(DynamicObject[] rows, Object pk) {
        Object key = pk instanceof Number ? (Object) ((Number) pk).longValue() : pk;
        for (DynamicObject row : rows) {
            if (String.valueOf(row.getPkValue()).equals(String.valueOf(key))) {
                boolean numbered = row.getDynamicObjectType().getProperty("number") != null;
                return new ListSelectedRow(key, numbered ? row.getString("number") : null);
            }
        }
        return new ListSelectedRow(key, null);
    }

    public void setCurrent(ListSelectedRow row) {
        current = row;
    }
}
