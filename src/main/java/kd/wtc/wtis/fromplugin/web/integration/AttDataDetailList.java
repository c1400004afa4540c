/*
 * Drives a list of integration task detail rows that is shown under several tabs. The opener's
 * "showtype" custom parameter picks the tab, and the tab decides which columns are fixed or
 * removed, how rows are filtered and sorted, and whether the virtual "operate" link cell is
 * filled. A custom data provider adds that virtual column and, on the withdraw tab, turns stored
 * failure codes into readable descriptions. The current selection is copied into the parent view's
 * page cache under a per-tab key. Hyperlinks open an attendance edition detail view or an
 * attendance file form, and exports are named and post-processed by whichever print service
 * accepts the page's "isPushTaskPrint" cache value.
 */
package kd.wtc.wtis.fromplugin.web.integration;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListField;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.wtc.wtbs.business.web.file.AttFileBusiness;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtis.business.attdata.impl.AttRecordPushPrintServiceImpl;
import kd.wtc.wtis.business.attdata.impl.AttRecordSummaryPrintServiceImpl;
import kd.wtc.wtis.business.attdata.service.IAttRecordPrintService;
import kd.wtc.wtis.business.web.attdataintegrate.SeeAttDataHelper;
import kd.wtc.wtis.business.web.helper.BizDataFailStatusEnum;
import kd.wtc.wtis.common.constants.SeeAttDataConstants;
import kd.wtc.wtis.common.kdstring.IntegrationKDString;
import kd.wtc.wtis.enums.AttFileBaseStatusEnum;
import kd.wtc.wtis.enums.IntegrStatusEnum;

public final class AttDataDetailList extends HRCoreBaseList implements SeeAttDataConstants {
    /**
     * Shared by every instance and filled once by the static block. Each service whose suppose
     * accepts the flag runs, in list order, so more than one could act on the same export.
     */
    private static final List<IAttRecordPrintService> ATT_RECORD_PRINT_SERVICES = Lists.newArrayListWithExpectedSize(16);
    /**
     * Key of the virtual column that carries the link text; getData registers it on the row type,
     * so it is never read from storage.
     */
    private static final String OPERATE = "operate";

    static {
        ATT_RECORD_PRINT_SERVICES.add(new AttRecordSummaryPrintServiceImpl());
        ATT_RECORD_PRINT_SERVICES.add(new AttRecordPushPrintServiceImpl());
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        FormShowParameter showParameter = this.getView().getFormShowParameter();

        String showType = (String) showParameter.getCustomParam("showtype");
        Set<String> fixCol = Sets.newHashSetWithExpectedSize(4);
        Set<String> removeCol = Sets.newHashSetWithExpectedSize(4);
        // With no tab given, the designed columns are kept unchanged.
        if (HRStringUtils.isEmpty(showType)) {
            return;
        }

        // Each tab fixes its identifying columns and drops the ones that cannot apply; for example
        // "successtab" fixes operate, name and number and drops the status, error and withdraw
        // columns. Any other value leaves both sets empty, so the loop below changes nothing.
        switch (showType) {
            case "extab":
                fixCol.add(OPERATE);
                fixCol.add("generstatus");
                fixCol.add("attfileboid.textname");
                fixCol.add("attfileboid.empnumber");
                fixCol.add("exinfo");
                removeCol.add("withdrawresult");
                removeCol.add("withdrawexinfo");
                break;
            case "successtab":
                fixCol.add(OPERATE);
                fixCol.add("attfileboid.textname");
                fixCol.add("attfileboid.empnumber");
                removeCol.add("generstatus");
                removeCol.add("exinfo");
                removeCol.add("withdrawresult");
                removeCol.add("withdrawexinfo");
                break;
            // The fail and unpushed tabs share this branch. Operate is removed because getData
            // fills it only on the exception and success tabs, and the error text is drawn in red.
            case "failtab":
            case "unextab":
                fixCol.add("attfileboid.textname");
                fixCol.add("attfileboid.empnumber");
                fixCol.add("exinfo");
                removeCol.add(OPERATE);
                removeCol.add("generstatus");
                removeCol.add("withdrawresult");
                removeCol.add("withdrawexinfo");
                IListColumn exInfoColumn = args.getListColumn("exinfo");
                exInfoColumn.setForeColor("#FB2323");
                break;
            case "withdrawtab":
                fixCol.add("withdrawresult");
                fixCol.add("withdrawexinfo");
                removeCol.add("generstatus");
                removeCol.add("exinfo");
                removeCol.add(OPERATE);
                break;
            default:
                break;

        }

        // Columns are removed through the iterator, because removing inside a for-each loop would
        // throw ConcurrentModificationException. Null entries are skipped, and the pruned list is
        // written back afterwards.
        List<IListColumn> columns = args.getListColumns();
        Iterator<IListColumn> iterator = columns.iterator();
        while (iterator.hasNext()) {
            IListColumn next = iterator.next();
            if (next != null) {
                String listFieldKey = next.getListFieldKey();
                if (fixCol.contains(listFieldKey)) {
                    next.setFixed(true);
                }
                if (removeCol.contains(listFieldKey)) {
                    iterator.remove();
                }
            }
        }
        args.setListColumns(columns);

    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        final String showtype = (String) this.getView().getFormShowParameter().getCustomParam("showtype");
        // Both flags are worked out once here and captured by the anonymous provider, so getData
        // does not read the parameter for each row.
        final boolean ex = HRStringUtils.equals("extab", showtype);
        final boolean success = HRStringUtils.equals("successtab", showtype);
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                //添加  虚拟字段
                rows.getDynamicObjectType().registerProperty(OPERATE, String.class, "", false);
                for (DynamicObject row : rows) {
                    // On the exception tab, only rows whose generstatus is "1" get the link text;
                    // other rows keep the empty default, so they show no link. On the success tab
                    // every row gets it.
                    if (ex) {
                        String generStatus = row.getString("generstatus");
                        if (HRStringUtils.equals("1", generStatus)) {
                            row.set(OPERATE, IntegrationKDString.seeDetail());
                        }
                    }
                    if (success) {
                        row.set(OPERATE, IntegrationKDString.seeDetail());
                    }
                    // Called for every row on every tab, but the method changes rows only on the
                    // withdraw tab.
                    getWithDrawExInfoByCode(row);
                }

                return rows;
            }

            @Override
            public List<ListField> getListFields() {
                // Extra fields are appended so that getData can read them: generstatus for the
                // exception-tab check, and withdrawexinfo on every tab because the withdraw
                // conversion reads it.
                List<ListField> list = super.getListFields();
                if (ex) {
                    ListField field1 = new ListField("generstatus");
                    field1.setFieldName("generstatus");
                    field1.setEntityName(this.getEntityType().getName());
                    list.add(field1);
                }
                ListField field2 = new ListField("withdrawexinfo");
                field2.setFieldName("withdrawexinfo");
                field2.setEntityName(this.getEntityType().getName());
                list.add(field2);
                return list;
            }
        });

    }

    /**
     * Replaces the comma-separated codes with their descriptions joined with no separator, so
     * "a,b" becomes getDesc("a") followed by getDesc("b"). Empty values are left as they are, and
     * showtype is read again for each row.
     */
    private void getWithDrawExInfoByCode(DynamicObject row) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();

        String showType = (String) showParameter.getCustomParam("showtype");
        if (HRStringUtils.equals("withdrawtab", showType)) {
            String withDrawExInfo = row.getString("withdrawexinfo");
            if (!WTCStringUtils.isEmpty(withDrawExInfo)) {
                String[] splits = WTCStringUtils.split(withDrawExInfo, ",");
                StringBuilder sbr = new StringBuilder();
                for (String str : splits) {
                    sbr.append(BizDataFailStatusEnum.getDesc(str));
                }
                row.set("withdrawexinfo", sbr.toString());
            }
        }
    }

    @Override
    public void setEnableCustomSum(EnableCustomSumEvent args) {
        super.setEnableCustomSum(args);
        // Custom summing is switched off after the parent's handling, whatever the parent set.
        args.setEnableCustomSum(false);
    }

    /**
     * 按任务ID和页签类型过滤明细
     *
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskid");
        String showType = (String) this.getView().getFormShowParameter().getCustomParam("showtype");
        // The helper builds the filter from the task id and the tab, which lets one list form
        // serve every tab of a task. On a tab, rows are sorted by generstatus descending before
        // employee number.
        QFilter numFilter = SeeAttDataHelper.getInstance().getTabFilter(taskId, showType);
        event.addCustomQFilter(numFilter);
        if (HRStringUtils.isEmpty(showType)) {
            event.setOrderBy("attfileboid.empnumber asc ");
        } else {
            event.setOrderBy("generstatus desc,attfileboid.empnumber asc ");
        }
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        BillList billList = this.getControl("billlistap");
        // Select-all and clear-selection both republish the selection; single row clicks are
        // handled in listRowClick.
        billList.addListRowSelectAllListeners(listRowSelectAllEvent -> setSelectIdToPage());
        billList.addClearSelectionListener(clearSelectionListener -> setSelectIdToPage());
    }

    private void setSelectIdToPage() {
        // Primary keys are cast to Long, so the list's keys must be Long values. The ids are
        // stored as a JSON array such as [101,102] under "selectidset" plus the tab, for example
        // "selectidsetextab", so the parent keeps a separate selection for each tab. Nothing is
        // stored when there is no parent view.
        Object[] rows = this.getSelectedRows().getPrimaryKeyValues();
        List<Long> collect = Arrays.stream(rows).map(Long.class::cast).collect(Collectors.toList());
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            String showType = (String) this.getView().getFormShowParameter().getCustomParam("showtype");
            String pageKey = "selectidset" + showType;
            parentView.getPageCache().put(pageKey, JSONObject.toJSONString(collect));
        }

    }


    /**
     * 监听明细行超链接点击
     *
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink handling is cancelled before the parent runs, so only the branches
        // below decide what opens.
        args.setCancel(true);
        super.billListHyperLinkClick(args);
        BillListHyperLinkClickEvent clickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        Long detailId = (Long) clickEvent.getCurrentRow().getPrimaryKeyValue();
        String fieldName = args.getFieldName();
        if (HRStringUtils.equals(OPERATE, fieldName)) {
            String showType = (String) this.getView().getFormShowParameter().getCustomParam("showtype");
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("wtis_payatttaskdetail");
            DynamicObject dynamicObject = hrBaseServiceHelper.queryOne(detailId);
            if (dynamicObject == null || dynamicObject.getDynamicObject("attfileboid") == null) {
                return;
            }
            String integrationStatus = dynamicObject.getString("integrstatus");
            String usablestatus = dynamicObject.getDynamicObject("attfileboid").getString("usablestatus");
            // Blocks the action only when the attendance file is abandoned and the integration
            // status is fail or none; abandoned files with any other status still go ahead.
            if (WTCStringUtils.equals(usablestatus, AttFileBaseStatusEnum.ABANDON.getCode()) && (WTCStringUtils.equals(integrationStatus, IntegrStatusEnum.FAIL.getCode()) || WTCStringUtils.equals(integrationStatus, IntegrStatusEnum.NON.getCode()))) {
                this.getView().showErrorNotification(ResManager.loadKDString("考勤档案已废弃，无法操作。", "AttDataDetailList_20", "wtc-wtis-fromplugin", new Object[0]));
                return;
            }

            // Only the exception and success tabs open the edition detail view, which matches the
            // tabs where getData fills the link.
            switch (showType) {
                case "extab":
                case "successtab":
                    SeeAttDataHelper.getInstance().showAttEditionDet(this.getView(), detailId, "wtis_atteditiondetview");
                    break;
                default:
                    break;
            }


        }

        // The name link, in its dotted or underscore form, opens the person's attendance file.
        showAttFileDetailView(fieldName, detailId);
    }

    /**
     * Opens the attendance file form for the detail row's attfileboid and returns quietly when the
     * row has none.
     */
    private void showAttFileDetailView(String fieldName, Long detailId) {
        if (HRStringUtils.equals("attfileboid_textname", fieldName) || HRStringUtils.equals("attfileboid.textname", fieldName)) {
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("wtis_payatttaskdetail");
            DynamicObject dynamicObject = hrBaseServiceHelper.queryOne(detailId);
            if (dynamicObject.getDynamicObject("attfileboid") == null) {
                return;
            }
            AttFileBusiness.showAttFileDetailForm(this.getView(), this, null, dynamicObject.getLong("attfileboid.id"));
        }
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        // Republishes the selection after each row click so the parent's cache matches the checked
        // rows.
        setSelectIdToPage();
    }

    @Override
    public void beforeExportFile(BeforeExportFileEvent env) {
        super.beforeExportFile(env);
        // Each service decides through suppose whether it handles the current cache value; a
        // matching service names the export file from the "tasknumber" parameter.
        String isPushTaskPrint = this.getView().getPageCache().get("isPushTaskPrint");
        String taskNumber = (String) this.getView().getFormShowParameter().getCustomParam("tasknumber");
        for (IAttRecordPrintService attRecordPrintService : ATT_RECORD_PRINT_SERVICES) {
            if (attRecordPrintService.suppose(isPushTaskPrint)) {
                attRecordPrintService.setFileName(env, taskNumber);
            }
        }
    }

    @Override
    public void afterExportFile(ExportFileEvent ee) {
        // Read before the parent's afterExportFile runs. Each matching service then gets the
        // exported file, the item names and ids from the integration rule, and this view.
        String isPushTaskPrint = this.getView().getPageCache().get("isPushTaskPrint");
        super.afterExportFile(ee);
        File file = ee.getFile();
        List<Long> attItemIds = new ArrayList<>();
        // attItemIds is filled as a side effect, in step with the returned names.
        List<String> names = getAttFileItemName(attItemIds);
        for (IAttRecordPrintService attRecordPrintService : ATT_RECORD_PRINT_SERVICES) {
            if (attRecordPrintService.suppose(isPushTaskPrint)) {
                attRecordPrintService.print(file, names, attItemIds, this.getView());
            }
        }
    }

    private List<String> getAttFileItemName(List<Long> attItemIds) {
        List<String> names = new ArrayList<>();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object ruleObject = formShowParameter.getCustomParam("ruleId");
        Long ruleId;
        // The parameter may hold an Integer or a Long. An Integer such as 42 is widened to 42L so
        // that queryOne gets a Long; any other value is cast directly.
        if (ruleObject instanceof Integer) {
            ruleId = Long.valueOf((Integer) ruleObject);
        } else {
            ruleId = (Long) ruleObject;
        }

        HRBaseServiceHelper helperOfRule = new HRBaseServiceHelper("wtis_integrationrule");
        DynamicObject ruleDyn = helperOfRule.queryOne(ruleId);
        // Each entry of the rule adds its localized item name and its id at the same index, so
        // names.get(i) and attItemIds.get(i) always describe the same attendance item.
        DynamicObjectCollection entryentity = ruleDyn.getDynamicObjectCollection("entryentity");
        entryentity.forEach(entity -> {
            names.add(entity.getLocaleString("attitemld.name").getLocaleValue());
            attItemIds.add(entity.getLong("attitemld.id"));
        });
        return names;
    }

}
