// Stand-in of the host platform's front end for running the plug-ins without it: opens pages, fires their events, acts as the user.
package kd.bos.host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.DataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.business.auth.WTCPermPolicy;
import kd.wtc.wtbs.business.task.base.WTCDistributeTaskHelper;

public final class Host {
    private static final String LIST = "billlistap";
    // Operation key -> message: the next form-defined operation with that key fails.
    private static final Map<String, String> REFUSALS = new HashMap<>();

    private Host() {
    }

    // ---- session and data

    public static void reset() {
        Tables.clear();
        FormView.OPEN.clear();
        REFUSALS.clear();
        WTCPermPolicy.clear();
        WTCDistributeTaskHelper.holdTasks(false);
    }

    public static void signIn(long userId) {
        RequestContext.setCurrUserId(userId);
    }

    // Stores a new row; an entry's value may be a list of maps (one per entry row).
    public static DynamicObject save(String entity, Map<String, Object> values) {
        DynamicObject row = Tables.newRow(entity);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Collection && !((Collection<?>) v).isEmpty() && ((Collection<?>) v).iterator().next() instanceof Map) {
                DynamicObjectCollection rows = row.getDynamicObjectCollection(e.getKey());
                for (Object m : (Collection<?>) v) {
                    DynamicObject r = rows.addNew();
                    for (Map.Entry<?, ?> f : ((Map<?, ?>) m).entrySet()) {
                        r.set((String) f.getKey(), f.getValue());
                    }
                }
            } else {
                row.set(e.getKey(), v);
            }
        }
        return save(row);
    }

    public static DynamicObject save(DynamicObject row) {
        return Tables.load(row.getDynamicObjectType().getName(), Tables.save(row));
    }

    public static DynamicObject[] rows(String entity) {
        return Tables.query(entity, null, null);
    }

    public static DynamicObject[] query(String entity, QFilter... filters) {
        return Tables.query(entity, filters, null);
    }

    // ---- opening pages (null when preOpenForm cancelled)

    public static IFormView open(FormShowParameter p) {
        return open(p, null);
    }

    public static IFormView openForm(String formId, Map<String, Object> customParams) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        if (customParams != null) {
            p.setCustomParams(customParams);
        }
        return open(p, null);
    }

    public static IListView openList(String billFormId) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(billFormId);
        return (IListView) open(p, null);
    }

    public static IFormView openBill(String formId, Object pk, OperationStatus status) {
        return open(bill(formId, pk, status), null);
    }

    private static BillShowParameter bill(String formId, Object pk, OperationStatus status) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        p.setStatus(status);
        p.setBillStatus(BillOperationStatus.valueOf(status.name()));
        return p;
    }

    public static IFormView openChild(IFormView parent, FormShowParameter p, CloseCallBack cb) {
        if (cb != null) {
            p.setCloseCallBack(cb);
        }
        ((FormView) parent).shown.add(p);
        return open(p, (FormView) parent);
    }

    // Makes the view and model from the metadata, creates the plug-ins and fires the opening events.
    public static FormView open(FormShowParameter p, FormView parent) {
        JSONObject meta = Metadata.form(p.getFormId());
        List<JSONObject> parts = new ArrayList<>();
        String entity;
        FormView view;
        boolean created = false;
        if (p instanceof ListShowParameter) {
            String bill = ((ListShowParameter) p).getBillFormId();
            JSONObject billMeta = Metadata.form(bill);
            if (meta != null && !p.getFormId().equals(bill)) {
                parts.add(meta.getJSONObject("list"));
            }
            if (billMeta != null) {
                parts.add(billMeta.getJSONObject("list"));
            }
            entity = entityOf(billMeta, bill);
            view = new ListView((ListShowParameter) p, parent);
        } else {
            if (meta == null || meta.getJSONObject("form") == null) {
                throw new KDBizException("No form: " + p.getFormId());
            }
            parts.add(meta.getJSONObject("form"));
            entity = entityOf(meta, p.getFormId());
            view = new FormView(p, parent);
            Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
            DynamicObject row = pk == null ? null : Tables.load(entity, pk);
            created = row == null;
            final FormView v = view;
            view.model = new AbstractFormDataModel(created ? Tables.newRow(entity) : row, e -> {
                for (AbstractFormPlugin plugin : v.plugins) {
                    plugin.propertyChanged(e);
                }
            });
        }
        List<String> columns = new ArrayList<>();
        for (JSONObject part : parts) {
            if (part == null) {
                continue;
            }
            JSONObject controls = part.getJSONObject("controls");
            if (controls != null) {
                for (Map.Entry<String, Object> c : controls.entrySet()) {
                    view.addControl(c.getKey(), control(c.getValue()));
                }
            }
            JSONArray plugins = part.getJSONArray("plugins");
            for (int i = 0; plugins != null && i < plugins.size(); i++) {
                AbstractFormPlugin plugin = (AbstractFormPlugin) newInstance(plugins.getString(i));
                plugin.setView(view);
                view.plugins.add(plugin);
            }
            if (columns.isEmpty() && part.getJSONArray("columns") != null) {
                columns.addAll(part.getJSONArray("columns").toJavaList(String.class));
            }
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(view, p);
        for (AbstractFormPlugin plugin : view.plugins) {
            plugin.preOpenForm(pre);
        }
        if (pre.isCancel()) {
            if (parent != null && pre.getCancelMessage() != null) {
                parent.showErrorNotification(pre.getCancelMessage());
            }
            return null;
        }
        FormView.OPEN.put(p.getPageId(), view);
        if (parent != null) {
            parent.children.add(view);
        }
        EventObject e = new EventObject(view);
        for (AbstractFormPlugin plugin : view.plugins) {
            plugin.initialize();
        }
        for (AbstractFormPlugin plugin : view.plugins) {
            plugin.registerListener(e);
        }
        for (AbstractFormPlugin plugin : created ? view.plugins : new ArrayList<AbstractFormPlugin>()) {
            plugin.afterCreateNewData(e);
        }
        for (AbstractFormPlugin plugin : view.plugins) {
            plugin.beforeBindData(e);
        }
        for (AbstractFormPlugin plugin : view.plugins) {
            plugin.afterBindData(e);
        }
        for (Control c : new ArrayList<>(view.controls.values())) {
            if (c instanceof Tab) {
                ((Tab) c).opening = false;
                if (((Tab) c).getCurrentTab() != null) {
                    ((Tab) c).activeTab(((Tab) c).getCurrentTab());
                }
            }
        }
        if (view instanceof ListView) {
            bindList((ListView) view, entity, columns);
        } else {
            for (Control c : view.controls.values()) {
                if (c instanceof BillList && ((BillList) c).provider != null) {
                    ((BillList) c).refresh();
                }
            }
        }
        return view;
    }

    // setFilter, list columns, data provider and custom sum of a list view.
    private static void bindList(ListView view, String entity, List<String> columns) {
        BillList list = view.getControl(LIST);
        list.refresh();
        List<IListColumn> cols = new ArrayList<>();
        for (String c : columns) {
            cols.add(new ListColumn(c));
        }
        BeforeCreateListColumnsArgs columnArgs = new BeforeCreateListColumnsArgs(view, cols);
        for (AbstractListPlugin plugin : listPlugins(view)) {
            plugin.beforeCreateListColumns(columnArgs);
        }
        view.columns = columnArgs.getListColumns();
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(view);
        for (AbstractListPlugin plugin : listPlugins(view)) {
            plugin.beforeCreateListDataProvider(providerArgs);
        }
        ListDataProvider provider = providerArgs.getListDataProvider();
        provider = provider == null ? new ListDataProvider() : provider;
        provider.entity = Metadata.entity(entity);
        for (IListColumn c : view.columns) {
            provider.columns.add(c.getListFieldKey());
        }
        EnableCustomSumEvent sum = new EnableCustomSumEvent(view);
        sum.setEnableCustomSum(true);
        for (AbstractListPlugin plugin : listPlugins(view)) {
            plugin.setEnableCustomSum(sum);
        }
        view.enableCustomSum = sum.isEnableCustomSum();
        list.provider = provider;
    }

    // A control from its metadata: a class name, or for a list on a form
    // {"type": class, "billFormId": .., "filter": [field, op, value], "operations": [item keys]}.
    private static Control control(Object meta) {
        JSONObject m = meta instanceof JSONObject ? (JSONObject) meta : null;
        Control c = (Control) newInstance(m == null ? (String) meta : m.getString("type"));
        if (m != null && c instanceof BillList) {
            BillList list = (BillList) c;
            String bill = m.getString("billFormId");
            if (bill != null) {
                list.provider = new ListDataProvider();
                list.provider.entity = Metadata.entity(entityOf(Metadata.form(bill), bill));
            }
            JSONArray f = m.getJSONArray("filter");
            if (f != null) {
                list.filter = new QFilter(f.getString(0), f.getString(1), f.get(2));
            }
            if (m.getJSONArray("operations") != null) {
                list.operations = m.getJSONArray("operations").toJavaList(String.class);
            }
        }
        return c;
    }

    private static String entityOf(JSONObject formMeta, String id) {
        String entity = formMeta == null ? null : formMeta.getString("entity");
        return entity == null ? id : entity;
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }

    private static List<AbstractListPlugin> listPlugins(FormView view) {
        List<AbstractListPlugin> plugins = new ArrayList<>();
        for (AbstractFormPlugin p : view.plugins) {
            if (p instanceof AbstractListPlugin) {
                plugins.add((AbstractListPlugin) p);
            }
        }
        return plugins;
    }

    // ---- acting as the user

    public static OperationResult invokeOperation(IFormView view, String key) {
        return view.invokeOperation(key);
    }

    // beforeDoOperation (cancel: an unsuccessful result, nothing else), the host's work for its own
    // keys, then afterDoOperation with the result.
    public static OperationResult operate(FormView view, String key) {
        FormOperate op = new FormOperate(key);
        OperationResult result = new OperationResult();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        for (AbstractFormPlugin plugin : view.plugins) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            return result;
        }
        result.setSuccess(true);
        ListView list = view instanceof ListView ? (ListView) view : null;
        DynamicObject row = list == null ? view.model.getDataEntity() : null;
        boolean stored = row != null && !Long.valueOf(0L).equals(row.getPkValue());
        // Save and submit here only store the row through Tables; on the real platform these
        // operations also run the entity's operation service, with its validators and operation
        // service plug-ins, and this stub calls none of them.
        if (row != null && ("save".equals(key) || "submit".equals(key))) {
            row.set("id", Tables.save(row));
        } else if (stored && "delete".equals(key)) {
            Tables.delete(row.getDynamicObjectType().getName(), new QFilter[]{new QFilter("id", "=", row.getPkValue())});
        } else if ("refresh".equals(key) && list != null) {
            list.refresh();
        } else if ("refresh".equals(key) && stored) {
            DynamicObject fresh = Tables.load(row.getDynamicObjectType().getName(), row.getPkValue());
            view.model.setDataEntity(fresh == null ? row : fresh);
        } else if ("close".equals(key)) {
            view.close();
        } else if (list != null && "new".equals(key)) {
            showBill(list, null, OperationStatus.ADDNEW);
        } else if (list != null && "modify".equals(key)) {
            showBill(list, list.getCurrentSelectedRowInfo().getPrimaryKeyValue(), OperationStatus.EDIT);
        } else if (list != null && ("exportlist_expt".equals(key) || "exportdetails".equals(key))) {
            export(list);
        } else if (REFUSALS.containsKey(key)) {
            result.setSuccess(false);
            result.setMessage(REFUSALS.remove(key));
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, key, result);
        for (AbstractFormPlugin plugin : view.plugins) {
            plugin.afterDoOperation(after);
        }
        return result;
    }

    public static void refuseOperation(String opKey, String message) {
        REFUSALS.put(opKey, message);
    }

    // beforeShowBill on the list plug-ins, then the bill opens as a child of the list.
    private static void showBill(ListView list, Object pk, OperationStatus status) {
        BillShowParameter p = bill(list.getBillFormId(), pk, status);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(list, p);
        for (AbstractListPlugin plugin : listPlugins(list)) {
            plugin.beforeShowBill(e);
        }
        list.showForm(p);
    }

    // Clicks on a control or a bar item: the click listeners that hear it get click(control).
    public static void click(IFormView view, String key) {
        FormView v = (FormView) view;
        Control c = v.getControl(key);
        if (c == null) {
            c = new Control();
            c.bind(key, v);
        }
        EventObject e = new EventObject(c);
        for (ClickListener l : new ArrayList<>(v.clickListenersOf(key))) {
            l.click(e);
        }
    }

    public static void setValue(IFormView view, String field, Object value) {
        view.getModel().setValue(field, value);
    }

    public static void setValue(IFormView view, String field, Object value, int row) {
        view.getModel().setValue(field, value, row);
    }

    public static void selectTab(IFormView view, String tabKey) {
        for (Control c : ((FormView) view).controls.values()) {
            if (c instanceof Tab) {
                ((Tab) c).activeTab(tabKey);
                return;
            }
        }
    }

    public static void close(IFormView view) {
        view.close();
    }

    // ---- lookups

    // beforeF7Select on the field's listeners; unless cancelled, the picker list (a child view) that
    // offers the referenced rows matching its filters. Null when cancelled.
    public static IListView openLookup(IFormView view, String field, int row) {
        FormView v = (FormView) view;
        DynamicObject owner = v.model.owner(field, row);
        DataEntityProperty prop = (DataEntityProperty) owner.getDynamicObjectType().getProperty(field);
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(prop.getEntity() != null ? prop.getEntity() : owner.getString(prop.getEntityField()));
        p.setLookUp(true);
        p.setMultiSelect("mulref".equals(prop.getKind()));
        Control c = v.getControl(field);
        BasedataEdit edit = c instanceof BasedataEdit ? (BasedataEdit) c : null;
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit == null ? v : edit, prop, row, new ArrayList<QFilter>(), p);
        for (BeforeF7SelectListener l : edit == null ? new ArrayList<BeforeF7SelectListener>() : new ArrayList<>(edit.beforeListeners)) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            return null;
        }
        ListShowParameter shown = (ListShowParameter) e.getFormShowParameter();
        shown.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
        v.shown.add(shown);
        ListView picker = (ListView) open(shown, v);
        if (picker != null) {
            picker.lookupField = field;
            picker.lookupRow = row;
            picker.lookupEdit = edit;
            picker.lookupMulti = "mulref".equals(prop.getKind());
        }
        return picker;
    }

    // Picks rows in a picker (a key it does not offer is refused): with a close callback the opener gets
    // them as a ListSelectedRowCollection; else the field is set (propertyChanged), then afterF7Select.
    public static void pick(IListView picker, Object... pks) {
        ListView lv = (ListView) picker;
        BillList list = lv.getControl(LIST);
        Set<String> offered = new HashSet<>();
        for (DynamicObject row : list.rows()) {
            offered.add(String.valueOf(row.getPkValue()));
        }
        for (Object pk : pks) {
            if (!offered.contains(String.valueOf(pk))) {
                throw new KDBizException("The picker does not offer " + pk);
            }
        }
        list.select(pks);
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.addAll(list.getSelectedRows());
        if (lv.getFormShowParameter().getCloseCallBack() != null || lv.lookupField == null) {
            lv.returnDataToParent(picked);
            lv.close();
            return;
        }
        lv.close();
        List<Object> keys = new ArrayList<>();
        for (ListSelectedRow r : picked) {
            keys.add(r.getPrimaryKeyValue());
        }
        lv.parent.model.setValue(lv.lookupField, lv.lookupMulti ? keys : keys.get(0), lv.lookupRow);
        if (lv.lookupEdit != null) {
            AfterF7SelectEvent e = new AfterF7SelectEvent(lv.lookupEdit);
            for (AfterF7SelectListener l : new ArrayList<>(lv.lookupEdit.afterListeners)) {
                l.afterF7Select(e);
            }
        }
    }

    // ---- lists

    public static void clickHyperlink(IListView listView, String field, Object pk) {
        clickHyperlink(listView, LIST, field, pk);
    }

    // Makes the row current, fires billListHyperLinkClick (list page) and the list's hyperlink
    // listeners; unless cancelled a list page opens the row's bill to view.
    public static void clickHyperlink(IFormView view, String listKey, String field, Object pk) {
        FormView v = (FormView) view;
        BillList list = v.getControl(listKey);
        ListSelectedRow row = list.row(list.rows(), pk);
        list.setCurrent(row);
        BillListHyperLinkClickEvent he = new BillListHyperLinkClickEvent(list, field, row);
        HyperLinkClickArgs args = new HyperLinkClickArgs(list, field, he);
        boolean own = v instanceof ListView && LIST.equals(listKey);
        if (own) {
            for (AbstractListPlugin plugin : listPlugins(v)) {
                plugin.billListHyperLinkClick(args);
            }
        }
        for (HyperLinkClickListener l : new ArrayList<>(list.hyperListeners)) {
            l.hyperLinkClick(he);
        }
        if (own && !args.isCancel()) {
            showBill((ListView) v, row.getPrimaryKeyValue(), OperationStatus.VIEW);
        }
    }

    public static void selectRows(IListView listView, Object... pks) {
        selectListRows(listView, LIST, pks);
    }

    // Selects rows of a list (a list page's own list also gets listRowClick on its plug-ins).
    public static void selectListRows(IFormView view, String listKey, Object... pks) {
        BillList list = view.getControl(listKey);
        list.select(pks);
        if (view instanceof ListView && LIST.equals(listKey)) {
            for (AbstractListPlugin plugin : listPlugins((FormView) view)) {
                plugin.listRowClick(new ListRowClickEvent(list));
            }
        }
    }

    public static DynamicObject[] listRows(IListView listView) {
        return listRows(listView, LIST);
    }

    public static DynamicObject[] listRows(IFormView view, String listKey) {
        return ((BillList) view.getControl(listKey)).rows();
    }

    // Operation column items still visible on a row of a list placed on a form.
    public static List<String> operations(IFormView view, String listKey, Object pk) {
        BillList list = view.getControl(listKey);
        list.rows();
        return list.visibleOperations.get(((Number) pk).longValue());
    }

    // ---- confirm boxes

    // Answers the last open confirm box of the view: confirmCallBack on its listener's plug-in.
    public static void answerConfirm(IFormView view, MessageBoxResult result) {
        FormView v = (FormView) view;
        if (v.confirms.isEmpty()) {
            throw new IllegalStateException("No confirm box open");
        }
        Object[] box = v.confirms.remove(v.confirms.size() - 1);
        ConfirmCallBackListener l = (ConfirmCallBackListener) box[0];
        l.getPlugin().confirmCallBack(new MessageBoxClosedEvent(v, l.getCallBackId(), result, (String) box[1]));
    }

    // ---- export

    // Writes the list rows (exactly the ids of the page cache's exportidlist, used up by this export, else
    // the selected rows, else all) to an .xlsx: a header of the column paths, then one row per data row.
    private static void export(ListView view) {
        BillList list = view.getControl(LIST);
        Set<String> ids = new HashSet<>();
        String cached = view.getPageCache().get("exportidlist");
        if (cached != null) {
            view.getPageCache().remove("exportidlist");
            ids.addAll(Arrays.asList(cached.replaceAll("[\\[\\]\"\\s]", "").split(",")));
            ids.remove("");
        } else {
            for (ListSelectedRow r : list.getSelectedRows()) {
                ids.add(String.valueOf(r.getPrimaryKeyValue()));
            }
        }
        boolean all = cached == null && ids.isEmpty();
        BeforeExportFileEvent before = new BeforeExportFileEvent(view);
        before.setFileName(view.getBillFormId());
        for (AbstractListPlugin plugin : listPlugins(view)) {
            plugin.beforeExportFile(before);
        }
        String name = before.getFileName().endsWith(".xlsx") ? before.getFileName() : before.getFileName() + ".xlsx";
        File file;
        try {
            file = new File(Files.createTempDirectory("export").toFile(), name);
            try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
                XSSFSheet sheet = book.createSheet();
                XSSFRow head = sheet.createRow(0);
                for (int i = 0; i < view.columns.size(); i++) {
                    head.createCell(i).setCellValue(view.columns.get(i).getListFieldKey());
                }
                for (DynamicObject row : list.rows()) {
                    if (!all && !ids.contains(String.valueOf(row.getPkValue()))) {
                        continue;
                    }
                    XSSFRow r = sheet.createRow(sheet.getLastRowNum() + 1);
                    for (int i = 0; i < view.columns.size(); i++) {
                        Object v = row.get(view.columns.get(i).getListFieldKey());
                        v = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
                        r.createCell(i).setCellValue(v == null ? "" : String.valueOf(v));
                    }
                }
                book.write(out);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ExportFileEvent after = new ExportFileEvent(view, file);
        for (AbstractListPlugin plugin : listPlugins(view)) {
            plugin.afterExportFile(after);
        }
        view.exported.add(file);
    }

    // ---- what the pages show

    public static List<String> notifications(IFormView view) {
        return ((FormView) view).notifications;
    }

    public static List<FormShowParameter> shownForms(IFormView view) {
        return ((FormView) view).shown;
    }

    // The last view opened from this one (null when none opened).
    public static IFormView lastShown(IFormView view) {
        List<FormView> children = ((FormView) view).children;
        return children.isEmpty() ? null : children.get(children.size() - 1);
    }

    // Open child views.
    public static List<IFormView> children(IFormView view) {
        List<IFormView> open = new ArrayList<>();
        for (FormView c : ((FormView) view).children) {
            if (!c.closed) {
                open.add(c);
            }
        }
        return open;
    }

    public static boolean isVisible(IFormView view, String key) {
        return !Boolean.FALSE.equals(((FormView) view).visible.get(key));
    }

    // A label's text, or the text a plug-in gave the control at run time (tab captions).
    public static String labelText(IFormView view, String key) {
        Object control = view.getControl(key);
        Map<String, Object> meta = ((FormView) view).controlMetadata.get(key);
        return control instanceof Label ? ((Label) control).getText() : meta == null ? null : (String) meta.get("text");
    }

    // Files exported by the view and by any view opened from it (closed ones too).
    public static List<File> exportedFiles(IFormView view) {
        List<File> files = new ArrayList<>(((FormView) view).exported);
        for (FormView c : ((FormView) view).children) {
            files.addAll(exportedFiles(c));
        }
        return files;
    }

    // The view's first plug-in of that class (to hand to a CloseCallBack, as an opener would).
    public static <T> T plugin(IFormView view, Class<T> type) {
        for (AbstractFormPlugin p : ((FormView) view).plugins) {
            if (type.isInstance(p)) {
                return type.cast(p);
            }
        }
        return null;
    }
}
