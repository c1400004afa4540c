/*
 * Shared logic behind the generation board, the integration board and the detail list of
 * attendance data tasks. It formats elapsed-time fields, writes tab captions with counts, builds
 * filters for detail rows by tab and by the user's attendance file rights, loads detail rows by
 * selection or id, and opens the edition detail form. All detail rows come from
 * wtis_payatttaskdetail. getIntegrAttData resolves the selected primary keys and loads them
 * through getCreateAttData, while getTabAllAttData combines getTabFilter with attHRAuth and
 * queries through getExportData. The class holds no mutable state, so the single instance from
 * getInstance serves every caller.
 */
package kd.wtc.wtis.business.web.attdataintegrate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.auth.WTCDataPermissionServiceImpl;
import kd.wtc.wtis.common.constants.AttDataIntegrateConstants;
import kd.wtc.wtis.enums.WithDrawResultEnum;

/**
 * 考勤数据看板（生成看板、集成看板、明细列表）的公共处理
 */
public final class SeeAttDataHelper {

    private static final SeeAttDataHelper INSTANCE = new SeeAttDataHelper();
    private static final String DETAIL = "wtis_payatttaskdetail";
    private static final String PROJECT = "wtc-wtis-business";
    /**
     * Used both as the key of the withdrawn tab and as the page cache key under which the
     * withdrawn list's page id is stored, which getIntegrAttData reads.
     */
    private static final String WITHDRAWTAB = "withdrawtab";

    private SeeAttDataHelper() {
    }

    public static SeeAttDataHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Writes a readable elapsed time (source field in milliseconds) into the target field of each row.
     * For push times (isPush) a task not pushed yet (integratestatus A) gets an empty text.
     */
    public void setTimeCostOfField(DynamicObjectCollection rows, String srcField, String targetField, boolean isPush) {
        DynamicObjectType type = rows.getDynamicObjectType();
        // The target field is registered once on the collection's shared type when it is missing,
        // so every row can then hold a computed text that the entity does not define.
        if (type.getProperty(targetField) == null) {
            type.registerProperty(targetField, String.class, "", false);
        }
        for (DynamicObject row : rows) {
            Object value = row.get(srcField);
            // A null or blank source reads as 0 ms; numeric text goes through BigDecimal and is
            // truncated, so "1500.7" becomes 1500.
            long millis = value == null || value.toString().trim().isEmpty() ? 0L : new BigDecimal(value.toString().trim()).longValue();
            row.set(targetField, isPush && "A".equals(row.getString("integratestatus")) ? "" : timeText(millis));
        }
    }

    /**
     * Below one second the result is milliseconds. Otherwise the time is cut to whole seconds and
     * zero parts are omitted. For example, 3725400 ms is 3725 s and gives 1 hour, 2 minutes (125 /
     * 60) and 5 seconds (3725 % 60). 3600000 ms gives only the hour, and 1500 ms gives 1 second.
     */
    private static String timeText(long millis) {
        if (millis < 1000L) {
            return millis + ResManager.loadKDString("毫秒", "SeeAttDataHelper_0", PROJECT);
        }
        long seconds = millis / 1000L;
        StringBuilder text = new StringBuilder();
        if (seconds >= 3600L) {
            text.append(seconds / 3600L).append(ResManager.loadKDString("小时", "SeeAttDataHelper_1", PROJECT));
        }
        if (seconds % 3600L >= 60L) {
            text.append(seconds % 3600L / 60L).append(ResManager.loadKDString("分", "SeeAttDataHelper_2", PROJECT));
        }
        if (seconds % 60L > 0L || text.length() == 0) {
            text.append(seconds % 60L).append(ResManager.loadKDString("秒", "SeeAttDataHelper_3", PROJECT));
        }
        return text.toString();
    }

    /**
     * Tab captions with person counts on the integration board.
     */
    public void setIntegrTab(DynamicObject task, IFormView view) {
        // The integration board has five tabs, including the withdrawn one, and each count comes
        // from its own task field; the generation board below has no withdrawn tab.
        setTabCaption(view, "extab", ResManager.loadKDString("已推送", "SeeAttDataHelper_4", PROJECT), task.getInt("inexnum"));
        setTabCaption(view, "successtab", ResManager.loadKDString("推送成功", "SeeAttDataHelper_5", PROJECT), task.getInt("insuccessnum"));
        setTabCaption(view, "failtab", ResManager.loadKDString("推送失败", "SeeAttDataHelper_6", PROJECT), task.getInt("infailnum"));
        setTabCaption(view, WITHDRAWTAB, ResManager.loadKDString("已撤回", "SeeAttDataHelper_7", PROJECT), task.getInt("inwithdrawnum"));
        setTabCaption(view, "unextab", ResManager.loadKDString("未推送", "SeeAttDataHelper_8", PROJECT), task.getInt("notinexnum"));
    }

    /**
     * Tab captions with person counts on the generation board.
     */
    public void setCreateTabNew(DynamicObject task, IFormView view) {
        setTabCaption(view, "extab", ResManager.loadKDString("已执行", "SeeAttDataHelper_9", PROJECT), task.getInt("runattperson"));
        setTabCaption(view, "successtab", ResManager.loadKDString("成功", "SeeAttDataHelper_10", PROJECT), task.getInt("succeedattperson"));
        setTabCaption(view, "failtab", ResManager.loadKDString("失败", "SeeAttDataHelper_11", PROJECT), task.getInt("failedattperson"));
        setTabCaption(view, "unextab", ResManager.loadKDString("未执行", "SeeAttDataHelper_12", PROJECT), task.getInt("notrunattperson"));
    }

    /**
     * The tab text becomes the name followed by the count in brackets, for example "成功(12)".
     */
    private static void setTabCaption(IFormView view, String tabKey, String name, int count) {
        Map<String, Object> caption = new HashMap<>(2);
        caption.put("text", name + "(" + count + ")");
        view.updateControlMetadata(tabKey, caption);
    }

    /**
     * Detail rows the current user may see (attendance files in the user's permitted orgs); null for full rights.
     */
    public QFilter attHRAuth() {
        // The data rule is read for the user on wtp_attfile by affiliateadminorg. A null rule
        // makes this method return null, so callers must accept a null filter.
        long userId = RequestContext.get().getCurrUserId();
        QFilter rule = WTCDataPermissionServiceImpl.getInstance().getDataRule(userId, "wtte", "wtp_attfile", "affiliateadminorg",
                "47150e89000000ac", Collections.emptyMap());
        if (rule == null) {
            return null;
        }
        DynamicObject[] files = new HRBaseServiceHelper("wtp_attfile").query("boid", new QFilter[]{rule});
        // Several file versions that share a boid collapse into one entry. If the rule matches no
        // file, the set is empty and no detail row passes.
        Set<Long> boIds = Arrays.stream(files).map(file -> file.getLong("boid")).collect(Collectors.toSet());
        return new QFilter("attfileboid", "in", boIds);
    }

    /**
     * Detail rows matching the filters, ordered by employee number.
     */
    public DynamicObject[] getExportData(QFilter[] filters) {
        // Only these five fields are loaded, and the rows are sorted by the employee number of the
        // linked attendance file.
        return new HRBaseServiceHelper(DETAIL).query("id,taskid,attfileboid,generstatus,integrstatus", filters,
                "attfileboid.empnumber asc");
    }

    /**
     * Detail rows selected in the list of the integration board's current tab.
     */
    public DynamicObject[] getIntegrAttData(IFormView view) {
        // The withdrawn tab's list lives in a child page whose id is cached under withdrawtab.
        // That page's selection is used only when the withdrawn tab is current and the cached page
        // exists as a list view; in every other case the bill list control chosen by integrListKey
        // supplies the selection.
        Tab tab = view.getControl("tabap");
        String currentTab = tab.getCurrentTab();
        ListSelectedRowCollection selected = null;
        String withdrawPageId = view.getPageCache().get(WITHDRAWTAB);
        if (WITHDRAWTAB.equals(currentTab) && withdrawPageId != null && view.getView(withdrawPageId) instanceof IListView) {
            selected = ((IListView) view.getView(withdrawPageId)).getSelectedRows();
        }
        if (selected == null) {
            BillList billList = view.getControl(integrListKey(currentTab));
            selected = billList.getSelectedRows();
        }
        // Primary keys are passed on as they are, and an empty selection ends as an empty array in
        // getCreateAttData.
        List<Object> ids = new ArrayList<>(selected.size());
        for (ListSelectedRow row : selected) {
            ids.add(row.getPrimaryKeyValue());
        }
        return getCreateAttData(ids);
    }

    /**
     * Any unknown or null tab key falls back to the executed list exbilllistap.
     */
    private static String integrListKey(String tabKey) {
        if ("successtab".equals(tabKey)) {
            return "sucbilllistap";
        }
        if ("failtab".equals(tabKey)) {
            return "failbilllistap";
        }
        if (WITHDRAWTAB.equals(tabKey)) {
            return "widrbilllistap";
        }
        if ("unextab".equals(tabKey)) {
            return "unexbilllistap";
        }
        return "exbilllistap";
    }

    /**
     * All detail rows of the generation board's current tab the user may see.
     */
    public DynamicObject[] getTabAllAttData(IFormView view) {
        // The current tab key comes from tab_cur_key_ in the page cache, the child page id from
        // tab_view_pageId_ plus that key, and the task id from the child view's taskid custom
        // parameter.
        String currentTab = view.getPageCache().get("tab_cur_key_");
        IFormView tabView = view.getView(view.getPageCache().get("tab_view_pageId_" + currentTab));
        Long taskId = (Long) tabView.getFormShowParameter().getCustomParam("taskid");
        return getExportData(new QFilter[]{getTabFilter(taskId, currentTab), attHRAuth()});
    }

    /**
     * Detail rows by ids (the ids may arrive as any numbers, e.g. parsed from JSON).
     */
    public DynamicObject[] getCreateAttData(List<?> ids) {
        // Null or empty ids return an empty array without a query.
        if (ids == null || ids.isEmpty()) {
            return new DynamicObject[0];
        }
        return new HRBaseServiceHelper(DETAIL).loadDynamicObjectArray(new QFilter("id", "in", ids).toArray());
    }

    /**
     * Detail rows of a task shown on a tab of the detail list.
     */
    public QFilter getTabFilter(Long taskId, String showType) {
        // The success tab requires generstatus GENSTATU_ONE ("1"), the fail tab "0", the
        // unexecuted tab a null generstatus, and the withdrawn tab a withdrawresult of either
        // withdraw code. Any other tab, such as extab, keeps only the task condition. For example,
        // task 7 with failtab gives taskid = 7 and generstatus = "0".
        QFilter filter = new QFilter("taskid", "=", taskId);
        if ("successtab".equals(showType)) {
            filter.and(new QFilter("generstatus", "=", AttDataIntegrateConstants.GENSTATU_ONE));
        } else if ("failtab".equals(showType)) {
            filter.and(new QFilter("generstatus", "=", "0"));
        } else if ("unextab".equals(showType)) {
            filter.and(new QFilter("generstatus", "is null", null));
        } else if (WITHDRAWTAB.equals(showType)) {
            filter.and(new QFilter("withdrawresult", "in",
                    Arrays.asList(WithDrawResultEnum.SUCCESS.getCode(), WithDrawResultEnum.FAIL.getCode())));
        }
        return filter;
    }

    /**
     * Opens the edition detail view of the row selected in a list of the integration board.
     */
    public void showAttEditionDet(IFormView view, String billListKey, String formId) {
        BillList billList = view.getControl(billListKey);
        // The selected row's primary key is cast to Long, and the list key travels as tabPageId
        // with issumdetail "0".
        Long detailId = (Long) billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        openEditionDet(view, detailId, formId, billListKey, "0");
    }

    /**
     * Opens the edition detail view of a detail row from the generation board's list (no push status there).
     */
    public void showAttEditionDet(IFormView view, Long detailId, String formId) {
        Object showType = view.getFormShowParameter().getCustomParam("showtype");
        // The current form's showtype parameter becomes tabPageId (null when absent), and
        // issumdetail is "1".
        openEditionDet(view, detailId, formId, showType == null ? null : showType.toString(), "1");
    }

    private static void openEditionDet(IFormView view, Long detailId, String formId, String tabPageId, String isSumDetail) {
        // The detail is loaded only to pass its attendance file boid. The form opens modally with
        // the detail id, the boid, the form id as showpageid, the tab id and the issumdetail flag.
        DynamicObject detail = new HRBaseServiceHelper(DETAIL).queryOne(detailId);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("taskDetailId", detailId);
        parameter.setCustomParam("attfileboid", detail.getLong("attfileboid.id"));
        parameter.setCustomParam("showpageid", formId);
        parameter.setCustomParam("tabPageId", tabPageId);
        parameter.setCustomParam("issumdetail", isSumDetail);
        view.showForm(parameter);
    }

    /**
     * Detail row ids per task id.
     */
    public Map<Long, List<Long>> getDetailIdsByTaskIds(List<Long> taskIds) {
        // Every requested task id gets a list first, so a task with no details maps to an empty
        // list rather than a missing key. For example, tasks [1, 2] with details (10, task 1) and
        // (11, task 1) give {1: [10, 11], 2: []}.
        Map<Long, List<Long>> result = new HashMap<>(16);
        for (Long taskId : taskIds) {
            result.put(taskId, new ArrayList<>());
        }
        DynamicObject[] details = new HRBaseServiceHelper(DETAIL).query("id,taskid", new QFilter[]{new QFilter("taskid", "in", taskIds)});
        for (DynamicObject detail : details) {
            result.computeIfAbsent(detail.getLong("taskid"), key -> new ArrayList<>()).add(detail.getLong("id"));
        }
        return result;
    }
}
