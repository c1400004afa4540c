/*
 * Backs a form that shows one integration task's records split across five tabbed lists. The task
 * arrives Base64-serialized from the parent form and is written into the model. The model and the
 * page cache hold the state that later events read: the task reference, the creator id, and the
 * page ids of the embedded list pages. beforeBindData restricts every list to the task and opens
 * the embedded pages. afterDoOperation runs only for successful toolbar operations that pass a
 * permission check, and routes them to detail views, recalculation, withdrawal, refresh or export.
 * Export picks rows by the active tab, counts them against a limit, then hands them to an embedded
 * list page.
 */
package kd.wtc.wtis.fromplugin.web.integration;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.wtc.wtbs.business.auth.IWTCDataPermissionService;
import kd.wtc.wtbs.business.auth.WTCDataPermissionServiceImpl;
import kd.wtc.wtbs.business.web.file.AttFileBusiness;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtis.business.attdata.impl.AttDataWithDrawServiceImpl;
import kd.wtc.wtis.business.attdata.service.IAttDataPushService;
import kd.wtc.wtis.business.web.attdataintegrate.SeeAttDataHelper;
import kd.wtc.wtis.business.web.schedule.AttJobTaskHelper;
import kd.wtc.wtis.common.constants.SeeAttDataConstants;
import kd.wtc.wtis.common.kdstring.IntegrationKDString;
import kd.wtc.wtis.enums.AttFileBaseStatusEnum;
import kd.wtc.wtis.enums.IntegrStatusEnum;
import kd.wtc.wtis.enums.WithDrawResultEnum;
import kd.wtc.wtis.utils.WtisPermRelateUtils;

/**
 * 考勤数据集成 - 查看详情界面
 */
public final class SeeAttIntegrDataEdit extends HRDynamicFormBasePlugin implements HyperLinkClickListener,
        SeeAttDataConstants, TabSelectListener {

    /**
     * Upper bound on counted data rows for one export; validatePrintCount refuses only when the
     * count is strictly greater, so exactly 1,000,000 rows still passes.
     */
    private static final int MAX_PRINT_DATA = 1000000;
    /**
     * Page cache key under which beforeBindData stores the task creator's id and checkGenerate
     * reads it back.
     */
    private static final String CREATEPERSON = "createperson";

    /**
     * Shared by all five lists. It clears the selection after every bind, so rows picked before a
     * reload never feed printPkList, which exports only selected rows when any exist.
     */
    private static final AfterBindDataListener AFTER_BIND_DATA_LISTENER = evt -> {
        BillList source = (BillList) evt.getSource();
        source.clearSelection();
    };

    @Override
    public void registerListener(EventObject eo) {
        // Each list needs both listeners; a new list key also needs matching cases in
        // getActiveBillListKey and printPkList.
        BillList exBillList = this.getView().getControl("exbilllistap");
        exBillList.addHyperClickListener(this);
        exBillList.addAfterBindDataListener(AFTER_BIND_DATA_LISTENER);
        BillList sucBillList = this.getView().getControl("sucbilllistap");
        sucBillList.addHyperClickListener(this);
        sucBillList.addAfterBindDataListener(AFTER_BIND_DATA_LISTENER);
        BillList failBillList = this.getView().getControl("failbilllistap");
        failBillList.addHyperClickListener(this);
        failBillList.addAfterBindDataListener(AFTER_BIND_DATA_LISTENER);
        BillList wiDrBillList = this.getView().getControl("widrbilllistap");
        wiDrBillList.addHyperClickListener(this);
        wiDrBillList.addAfterBindDataListener(AFTER_BIND_DATA_LISTENER);
        BillList unBillList = this.getView().getControl("unexbilllistap");
        unBillList.addHyperClickListener(this);
        unBillList.addAfterBindDataListener(AFTER_BIND_DATA_LISTENER);
        // These toolbar items trigger operations, and their results are handled in
        // afterDoOperation.
        this.addClickListeners("toolbarap");
        this.addItemClickListeners("toolbarap");
        // Switching tabs calls tabSelected, which refreshes the control whose key equals the tab
        // key.
        Tab tabAp = this.getView().getControl("tabap");
        tabAp.addTabSelectListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // Only the archive name link does anything; clicks on other hyperlink fields are ignored.
        if (HRStringUtils.equals("attfileboid_textname", event.getFieldName())) {
            BillList billList = (BillList) event.getSource();
            String rowsBill = billList.getCurrentSelectedRowInfo().toString();
            // The row's text form is reduced to the bare key by deleting brackets and double
            // quotes. For example, a text of ["1001"] becomes 1001 before Long.valueOf parses it.
            // Any other leftover character makes the parse throw NumberFormatException.
            rowsBill = rowsBill.replace("[", "").replace("]", "").replaceAll("\"", "");
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("wtis_payatttaskdetail");
            DynamicObject dynamicObject = hrBaseServiceHelper.queryOne(Long.valueOf(rowsBill));
            // Detail rows without a linked archive open nothing.
            if (dynamicObject.getDynamicObject("attfileboid") == null) {
                return;
            }
            AttFileBusiness.showAttFileDetailForm(this.getView(), this, null, dynamicObject.getLong("attfileboid.id"));
        }
    }


    @Override
    public void initialize() {
        super.initialize();
        // Only exbilllistap gets this row formatter; the other four lists always show every
        // operation column item.
        BillList billList = this.getControl("exbilllistap");
        //生成状态不为2、3、4的行隐藏查看详情操作
        billList.addPackageDataListener(pkEvent -> {
            Object integrStatus = pkEvent.getRowData().get("integrstatus");
            if (pkEvent.getSource() instanceof ListOperationColumnDesc) {
                List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                for (OperationColItem operationColItem : operationColItems) {
                    if ("creviewdetails".equalsIgnoreCase(operationColItem.getOperationKey())) {
                        // Example: a row whose integrstatus is "1" loses its creviewdetails item,
                        // and a row with "4" keeps it. Other operation items are never touched.
                        if (!integrStatus.toString().equals("3") && !integrStatus.toString().equals("2") && !integrStatus.toString().equals("4")) {
                            operationColItem.setVisible(false);
                        }
                    }
                }
            }
        });
    }


    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        //获取父界面传入参数
        String resultStr = (String) this.getView().getFormShowParameter().getCustomParam("attDataGenerate");
        // The parent puts the whole task record into the custom param "attDataGenerate" as a
        // Base64 string.
        DynamicObject attDataGen = (DynamicObject) SerializationUtils.deSerializeFromBase64(resultStr);
        // With no record, nothing below runs: the lists stay unfiltered, no tab is switched, and
        // no embedded page is opened.
        if (attDataGen == null) {
            return;
        }
        // The lambdas capture this taskid, so every later query of each list is limited to rows of
        // this one task.
        Long taskid = attDataGen.getLong("taskid");
        BillList exBillList = this.getView().getControl("exbilllistap");
        exBillList.addSetFilterListener(setFilterEvent -> setFilterEvent.setCustomQFilters(Lists.newArrayList(new QFilter("taskid", "=", taskid))));
        BillList sucBillList = this.getView().getControl("sucbilllistap");
        sucBillList.addSetFilterListener(setFilterEvent -> setFilterEvent.setCustomQFilters(Lists.newArrayList(new QFilter("taskid", "=", taskid))));
        BillList failBillList = this.getView().getControl("failbilllistap");
        failBillList.addSetFilterListener(setFilterEvent -> setFilterEvent.setCustomQFilters(Lists.newArrayList(new QFilter("taskid", "=", taskid))));
        BillList wiDrBillList = this.getView().getControl("widrbilllistap");
        wiDrBillList.addSetFilterListener(setFilterEvent -> setFilterEvent.setCustomQFilters(Lists.newArrayList(new QFilter("taskid", "=", taskid))));
        BillList unBillList = this.getView().getControl("unexbilllistap");
        unBillList.addSetFilterListener(setFilterEvent -> setFilterEvent.setCustomQFilters(Lists.newArrayList(new QFilter("taskid", "=", taskid))));
        // The model field set here is what showPage, validateAttDataGenerate, afterDoOperation,
        // setWithdraw and getTabAllPkList read, so it must be set before the showPage calls at the
        // end of this method.
        this.getModel().setValue("attdatagenerate", attDataGen.getLong("id"));
        this.getModel().setValue("org", attDataGen.getLong("org.id"));
        // The creator stays null when the record has none, and then checkGenerate rejects every
        // recalculation.
        String creator = null;
        if (attDataGen.getDynamicObject("creator") != null) {
            creator = attDataGen.getDynamicObject("creator").get("id").toString();
        }
        this.getView().getPageCache().put(CREATEPERSON, creator);
        // The business area name is shown only when both the rule and its area are present and the
        // name is non-null.
        if (attDataGen.getDynamicObject("integrationrule") != null && attDataGen.getDynamicObject("integrationrule").getDynamicObject("businessareaid") != null) {
            Object busInfo = attDataGen.getDynamicObject("integrationrule").getDynamicObject("businessareaid").get("name");
            if (busInfo != null) {
                this.getModel().setValue("busareainfor", busInfo);
            }
        }

        //设置生成状态页签
        SeeAttDataHelper.getInstance().setIntegrTab(attDataGen, this.getView());

        //获取父界面传入参数，切换指定页签
        String customParam = (String) this.getView().getFormShowParameter().getCustomParam("whichTab");
        // A missing or empty whichTab opens the success tab.
        if (HRStringUtils.isEmpty(customParam)) {
            customParam = "successtab";
        }
        Tab tab = this.getView().getControl("tabap");
        // The parent's key "executetab" maps to the control key "extab"; the other keys match
        // their control keys, and unknown keys leave the tab as it is.
        switch (customParam) {
            case "executetab":
                tab.activeTab("extab");
                break;
            case "successtab":
                tab.activeTab("successtab");
                break;
            case "failtab":
                tab.activeTab("failtab");
                break;
            case "withdrawtab":
                tab.activeTab("withdrawtab");
                break;
            case "unextab":
                tab.activeTab("unextab");
                break;
            default:
                break;
        }
        // Two embedded pages are opened. The extabprint page id goes under "tab_view_pageId_" for
        // the export operations, and the withdraw page id goes under "withdrawtab" for
        // printPkList.
        showPage("extabprint");
        showPage("withdrawtab");
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        this.getView().updateView(tabKey);
    }

    /**
     * 检验当前的考勤任务是否为空，为空则关闭自己
     */
    private boolean validateAttDataGenerate(){
        // 如果传入的考勤记录为空(存在被删除的可能)，则关闭考勤界面
        DynamicObject attDataGen = this.getModel().getDataEntity().getDynamicObject("attdatagenerate");
        // The field is empty when the referenced task can no longer be loaded. The method returns
        // false so callers stop before dereferencing it.
        if (attDataGen == null) {
            this.getView().getParentView().showTipNotification(ResManager.loadKDString("此任务已删除，无法查看。", "SeeAttCreateDataEdit_1",
                    "wtc-wtis-fromplugin", new Object[0]));
            // 关闭前先通知父界面更新数据
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().close();
            return false;
        }
        return true;
    }

    /**
     * 显示页面 & 传递参数
     */
    private void showPage(String targetKey) {
        //获取传入参数
        DynamicObject attDataGen = this.getModel().getDataEntity().getDynamicObject("attdatagenerate");
        // attDataGen is read before this guard, but it is only dereferenced after the guard
        // passes.
        if (!validateAttDataGenerate()){
            return;
        }
        // The task's "id" is passed as taskid and its "version" as tasknumber; the rule id is read
        // from the model through the same reference.
        Long taskId = attDataGen.getLong("id");
        String version = attDataGen.getString("version");

        // The list of wtis_payatttaskdetail opens inside the container named by targetKey, using
        // the wtbs_rimlesslist form without a title.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        listShowParameter.getOpenStyle().setTargetKey(targetKey);
        listShowParameter.setCustomParam("taskid", taskId);
        listShowParameter.setCustomParam("tasknumber", version);
        Long ruleId = this.getModel().getDataEntity().getLong("attdatagenerate.integrationrule.id");
        listShowParameter.setCustomParam("ruleId", ruleId);
        listShowParameter.setShowTitle(false);
        listShowParameter.setBillFormId("wtis_payatttaskdetail");
        listShowParameter.setFormId("wtbs_rimlesslist");
        // Any target other than withdrawtab overwrites "tab_view_pageId_", so export and
        // exportdetails always reach the most recently opened non-withdraw page.
        if (HRStringUtils.equals("withdrawtab", targetKey)) {
            listShowParameter.setCustomParam("showtype", targetKey);
            this.getView().getPageCache().put("withdrawtab", listShowParameter.getPageId());
        } else {
            this.getView().getPageCache().put("tab_view_pageId_", listShowParameter.getPageId());
        }
        this.getView().showForm(listShowParameter);
        this.getView().updateView(targetKey);
    }

    private DynamicObject getDetailDynamicObject(BillList billList) {
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        // A null key leaves id at 0, and that id is still queried; validateStatus treats a null
        // result as not openable.
        Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
        long id = 0;
        if (primaryKeyValue != null) {
            // The cast unboxes the key, so the list's primary key must be a Long.
            id = (long) primaryKeyValue;
        }
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("wtis_payatttaskdetail");
        return hrBaseServiceHelper.queryOne(Long.valueOf(id));
    }

    // 校验考勤档案状态和生成状态,true：可以打开
    private boolean validateStatus(DynamicObject dynamicObject) {
        // The check blocks only when the archive's usablestatus equals the ABANDON code and the
        // integration status equals the FAIL or NON code. An abandoned archive with any other
        // status passes.
        if (dynamicObject == null || dynamicObject.getDynamicObject("attfileboid") == null) {
            return false;
        }
        String integrStatus = dynamicObject.getString("integrstatus");
        String usableStatus = dynamicObject.getDynamicObject("attfileboid").getString("usablestatus");
        if (WTCStringUtils.equals(usableStatus, AttFileBaseStatusEnum.ABANDON.getCode()) &&
                (WTCStringUtils.equals(integrStatus, IntegrStatusEnum.FAIL.getCode()) ||
                        WTCStringUtils.equals(integrStatus, IntegrStatusEnum.NON.getCode()))) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("考勤档案已废弃，无法操作。", "AttDataDetailList_20", "wtc-wtis-fromplugin", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate source = (FormOperate) afterDoOperationEventArgs.getSource();
        String operateKey = source.getOperateKey();
        OperationResult result = afterDoOperationEventArgs.getOperationResult();
        // Failed operations and operations without a result stop here, before any permission check
        // or follow-up.
        if (result == null || !result.isSuccess()) {
            return;
        }
        //动态权限控制
        final long pk = this.getModel().getDataEntity().getLong("attdatagenerate.id");
        // Every operation is checked against the task id under app "wtte" and this form's id; an
        // empty message means allowed, and any other text is shown and stops processing.
        final String pkCtrl = WTCDataPermissionServiceImpl.getInstance().checkPermRelateMatchDataRule("wtte", this.getView().getFormShowParameter().getFormId(),
                operateKey, new Object[]{pk}, WtisPermRelateUtils.PERM_RELATE_MAP);
        if (WTCStringUtils.isNotEmpty(pkCtrl)) {
            this.getView().showErrorNotification(pkCtrl);
            return;
        }

        // The detail comes from the active tab's list. Status "3" or "4" opens
        // wtis_attediintdetview; anything else opens wtis_atteditiondetview. For example, status
        // "2" leads to wtis_atteditiondetview.
        if (HRStringUtils.equals("creviewdetails", operateKey)) {
            //获取当前选中BILLLIST
            String curBillListKey = this.getActiveBillListKey();
            BillList billList = this.getView().getControl(curBillListKey);
            DynamicObject dynamicObject = this.getDetailDynamicObject(billList);

            if (!validateStatus(dynamicObject)) {
                return;
            }
            SeeAttDataHelper.getInstance().showAttEditionDet(this.getView(), curBillListKey,
                    HRStringUtils.equals(dynamicObject.getString("integrstatus"), "3") ||
                            HRStringUtils.equals(dynamicObject.getString("integrstatus"), "4") ?
                            "wtis_attediintdetview" : "wtis_atteditiondetview");
        } else if (HRStringUtils.equals("cresucviewdetails", operateKey)) {
            BillList billList = this.getView().getControl("failbilllistap");
            DynamicObject dynamicObject = this.getDetailDynamicObject(billList);
            if (!validateStatus(dynamicObject)) {
                return;
            }
            SeeAttDataHelper.getInstance().showAttEditionDet(this.getView(), "failbilllistap", "wtis_attediintdetview");
        } else if (HRStringUtils.equals("recalculation", operateKey)) {
            //重算
            DynamicObject[] queryDynObj = SeeAttDataHelper.getInstance().getIntegrAttData(this.getView());
            if (!checkGenerate(queryDynObj)) {
                return;
            }

            // 获取taskid
            Long taskId = queryDynObj[0].getLong("taskid");
            // 获取所有id
            List<Long> attDataIdList =
                    Arrays.stream(queryDynObj).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
            // The recalculation is limited to exactly the selected ids, and the page is refreshed
            // afterwards on the same tab.
            QFilter qFilter = new QFilter("id", "in", attDataIdList);
            AttJobTaskHelper.getInstance().recalculation(taskId, this.getView(), this, qFilter);
            this.refreshPage();
        } else if (HRStringUtils.equals("withdraw", operateKey)) {
            // 撤回
            if (!this.setWithdraw()) {
                return;
            }
        } else if (HRStringUtils.equals("refresh", operateKey)) {
            this.refreshPage();
        } else if (HRStringUtils.equals("export", operateKey)) {
            // The page id is the one showPage stored for extabprint. The export quietly does
            // nothing if that page no longer exists.
            String pageId = this.getView().getPageCache().get("tab_view_pageId_");
            IFormView tabView = this.getView().getView(pageId);
            if (tabView == null) {
                return;
            }
            printPkList(tabView);
        } else if (HRStringUtils.equals("exportdetails", operateKey)) {
            String pageId = this.getView().getPageCache().get("tab_view_pageId_");
            IFormView tabView = this.getView().getView(pageId);
            if (tabView == null) {
                return;
            }
            // The operation runs in the embedded page, and sendFormAction delivers that page's
            // resulting actions to the client.
            tabView.invokeOperation("exportdetails");
            getView().sendFormAction(tabView);
        }
    }

    /**
     * 获取当前选中的BillListKey
     */
    private String getActiveBillListKey() {
        // Maps the active tab to its list; any other key, including "extab", falls back to
        // exbilllistap.
        Tab tab = this.getView().getControl("tabap");
        String currentTab = tab.getCurrentTab();
        String billListKey = "exbilllistap";
        switch (currentTab) {
            case "successtab":
                billListKey = "sucbilllistap";
                break;
            case "failtab":
                billListKey = "failbilllistap";
                break;
            case "withdrawtab":
                billListKey = "widrbilllistap";
                break;
            case "unextab":
                billListKey = "unexbilllistap";
                break;
            default:
                break;
        }
        return billListKey;
    }

    private boolean printPkList(IFormView tabView) {
        // Each tab supplies a list for its selection and a filter used when nothing is selected.
        // By default (extab) the filter is integrstatus 2, 3 or 4. successtab uses 2 or 4, failtab
        // uses 3, and unextab uses the NON code. withdrawtab uses a withdrawresult of SUCCESS or
        // FAIL.
        Tab tab = this.getView().getControl("tabap");
        String currentTab = tab.getCurrentTab();
        BillList billList = this.getView().getControl("exbilllistap");
        //全部处理
        QFilter filter = new QFilter("integrstatus", "in", Arrays.asList("2", "3", "4"));
        ListSelectedRowCollection listSelectedRowCollection = null;
        switch (currentTab) {
            case "successtab":
                filter = new QFilter("integrstatus", "in", Arrays.asList("2", "4"));
                billList = this.getView().getControl("sucbilllistap");
                break;
            case "failtab":
                filter = new QFilter("integrstatus", "=", "3");
                billList = this.getView().getControl("failbilllistap");
                break;
            case "withdrawtab":
                filter = new QFilter("withdrawresult", "in", Arrays.asList(WithDrawResultEnum.SUCCESS.getCode(), WithDrawResultEnum.FAIL.getCode()));
                // The withdraw selection is read from the embedded withdraw page. If that page is
                // gone, the break leaves billList on exbilllistap, so that list's selection is
                // used instead.
                String pageId = this.getView().getPageCache().get("withdrawtab");
                IListView withDrawView = (IListView) this.getView().getView(pageId);
                if (withDrawView == null) {
                    break;
                }
                listSelectedRowCollection = withDrawView.getSelectedRows();
                billList = this.getView().getControl("widrbilllistap");
                break;
            case "unextab":
                filter = new QFilter("integrstatus", "=", IntegrStatusEnum.NON.getCode());
                billList = this.getView().getControl("unexbilllistap");
                break;
            default:
                break;
        }
        if (listSelectedRowCollection == null) {
            listSelectedRowCollection = billList.getSelectedRows();
        }
        // Primary keys are cast straight to Long.
        List<Long> collect = listSelectedRowCollection.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
        // Selected rows take priority; with no selection, every row of the task that matches the
        // tab filter is exported. The method stops with a tip when even that is empty.
        if (WTCCollections.isEmpty(collect)) {
            collect = getTabAllPkList(this.getView(), filter);
            if (WTCCollections.isEmpty(collect)) {
                this.getView().showTipNotification(ResManager.loadKDString("暂无数据可以导出。", "WTCTipsFormService_6","wtc-wtbs-business", new Object[0]));
                return false;
            }
        }
        if (!validatePrintCount(collect)) {
            return false;
        }
        // The embedded page's list filter is replaced with an id filter on the collected ids. The
        // page cache entries are written before invokeOperation, so the export can read
        // "isPushTaskPrint" = "1" and "exportidlist" as a JSON array such as [11,12].
        ListShowParameter listShowParameter = (ListShowParameter) tabView.getFormShowParameter();
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(new QFilter("id", "in", collect));
        listShowParameter.setListFilterParameter(listFilterParameter);
        tabView.updateView();
        tabView.getPageCache().put("isPushTaskPrint", "1");
        tabView.getPageCache().put("exportidlist", JSON.toJSONString(collect));
        tabView.invokeOperation("exportlist_expt");
        getView().sendFormAction(tabView);
        return true;
    }

    /**
     * 所有导出操作校验单次导出限制
     *
     * @param collect 传入id
     */
    private boolean validatePrintCount(List<Long> collect) {
        // The limit counts wtis_payattdatainfo rows linked to the given detail ids, not the ids
        // themselves. Only rows inside the current user's data rule on attfile.org for app "wtte"
        // are counted. For example, two details with 600,000 data rows each give 1,200,000, which
        // is refused.
        QFilter qFilter = new QFilter("taskdetail", "in", collect);
        long currUserId = RequestContext.get().getCurrUserId();
        IWTCDataPermissionService permissionService = WTCDataPermissionServiceImpl.getInstance();
        QFilter dataQFilter = permissionService.getDataRule(currUserId, "wtte", "wtis_payattdatainfo",
                "attfile.org", "47150e89000000ac", Collections.emptyMap());
        qFilter.and(dataQFilter);
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("wtis_payattdatainfo");
        int count = hrBaseServiceHelper.count("wtis_payattdatainfo", new QFilter[]{qFilter});
        if (count > MAX_PRINT_DATA) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("暂不支持单次导出超过100万以上的数据，请分批次导出。", "SeeAttIntegrDataEdit_0",
                            "wtc-wtbs-business", new Object[0]));
            return false;
        }
        return true;
    }


    /**
     * 获取当前任务下页签内全部导出数据的id
     *
     * @param view tab view
     */
    private List<Long> getTabAllPkList(IFormView view, QFilter tabQfilter) {
        // The task id comes from the given view's model, and this form passes its own view. The HR
        // authority filter from the helper is always added; the tab filter is added only when
        // non-null.
        Long taskId = view.getModel().getDataEntity().getLong("attdatagenerate.id");
        QFilter taskFilter = new QFilter("taskid", "=", taskId);
        SeeAttDataHelper seeAttDataHelper = SeeAttDataHelper.getInstance();
        taskFilter.and(seeAttDataHelper.attHRAuth());
        if (tabQfilter != null) {
            taskFilter.and(tabQfilter);
        }
        DynamicObject[] dynamicObjects = seeAttDataHelper.getExportData(new QFilter[]{taskFilter});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            // An empty or null query result becomes an empty list, which printPkList reports as
            // nothing to export.
            return Collections.emptyList();
        }
        return Arrays.stream(dynamicObjects).map(dy -> dy.getLong("id")).collect(Collectors.toList());
    }

    // 校验生成记录，true可继续步骤
    private boolean checkGenerate(DynamicObject[] queryDynObj) {
        // 未选择提示
        if (queryDynObj.length == 0) {
            // Any empty helper selection is rejected.
            this.getView().showTipNotification(IntegrationKDString.atLeast());
            return false;
        }
        // 选择错误
        for (DynamicObject dynObj : queryDynObj) {
            // One bad row rejects the whole batch. For example, rows with statuses "3" and "2"
            // fail because "2" is not among "3", "5" and "6"; a null status also fails.
            if (dynObj.get("integrstatus") == null || !("3".equals(dynObj.get("integrstatus").toString()) ||
                    "5".equals(dynObj.get("integrstatus").toString()) ||
                    "6".equals(dynObj.get("integrstatus").toString()))) {
                this.getView().showErrorNotification(IntegrationKDString.reCalError());
                return false;
            }
        }
        // 只能由当前用户重算
        String creator = this.getView().getPageCache().get(CREATEPERSON);
        long userId = UserServiceHelper.getCurrentUserId();
        // The creator id cached in beforeBindData must match the current user's id as a string; a
        // null creator always fails.
        if (creator == null || !creator.equals(String.valueOf(userId))) {
            this.getView().showErrorNotification(IntegrationKDString.reCalMyself());
            return false;
        }
        return true;
    }

    /**
     * 监听弹窗的操作
     *
     * @param closedCallBackEvent 关闭事件参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the "taskcloseback" action goes to taskCallBack; every other closed popup is handed
        // to the withdraw service's closeBack.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "taskcloseback")) {
            this.taskCallBack(closedCallBackEvent.getReturnData());
            return;
        }
        // The bean is looked up by its implementation class and used through IAttDataPushService.
        IAttDataPushService attDataWithDrawServiceImpl = (IAttDataPushService) WTCAppContextHelper.getBean(AttDataWithDrawServiceImpl.class);
        attDataWithDrawServiceImpl.closeBack(this, closedCallBackEvent);
    }

    private boolean setWithdraw() {
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        if (dynamicObject == null) {
            return false;
        }
        // The task id is read through the model reference set in beforeBindData; loading by it
        // gives zero or one wtis_payattpushtask records.
        Long taskId = dynamicObject.getLong("attdatagenerate.id");

        HRBaseServiceHelper attDataGenerateServiceHelper = new HRBaseServiceHelper("wtis_payattpushtask");
        DynamicObject[] attDatas = attDataGenerateServiceHelper.loadDynamicObjectArray(new QFilter("id", "=", taskId).toArray());

        DynamicObject[] queryDynObj = SeeAttDataHelper.getInstance().getIntegrAttData(this.getView());
        // Archive ids are collected from the rows the helper reports as selected.
        List<Long> attFile = new ArrayList<>(queryDynObj.length);
        if (queryDynObj != null && queryDynObj.length != 0) {
            for (DynamicObject dynObj : queryDynObj) {
                attFile.add(dynObj.getLong("attfileboid.id"));
            }
        }
        IAttDataPushService iAttDataPushService = (IAttDataPushService) WTCAppContextHelper.getBean(AttDataWithDrawServiceImpl.class);
        try {
            iAttDataPushService.dispatch(this, attDatas, attFile);
            return true;
        } catch (Exception e) {
            // Any failure in dispatch is replaced by a KDBizException with a localized message,
            // and the original exception is not attached.
            throw new KDBizException(ResManager.loadKDString("执行撤回操作时出现异常。", "SeeAttIntegrDateEdit_1",
                    "wtc-wtis-fromplugin", new Object[0]));
        }
    }


    /**
     * 刷新界面
     */
    private void refreshPage() {
        Tab tab = this.getView().getControl("tabap");
        // The current tab is read before updateView and activated again afterwards, so the view
        // ends on the same tab.
        String currentTab = tab.getCurrentTab();
        this.getView().updateView();
        tab.activeTab(currentTab);
    }

    /**
     * 任务回调
     *
     * @param returnData 回调返回数据
     */
    private void taskCallBack(Object returnData) {
        // Showing the result message from the closed task popup is delegated to AttJobTaskHelper.
        AttJobTaskHelper.showFormMsg(returnData, this.getView());
    }

}
