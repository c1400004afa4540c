/*
 * Drives the detail view of one attendance-generation task. It resolves the task record from the
 * loaded model, from a Base64-serialized custom parameter, or from a lookup by number, then fills
 * the header fields and renders each tab as an embedded list of the task's detail rows. Tab
 * selection, the refresh button and the refresh operation all go through showPageList, which
 * stores the current tab key and that tab's list pageId in the page cache. Export, detail export
 * and rerun later read those cache entries to reach the embedded list view. Closing the view
 * refreshes the parent's bill list.
 */
package kd.wtc.wtis.fromplugin.web.integration;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtbs.business.auth.WTCDataPermissionServiceImpl;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtis.business.web.attdataintegrate.SeeAttDataHelper;
import kd.wtc.wtis.business.web.schedule.AttJobTaskHelper;
import kd.wtc.wtis.common.constants.AttDataIntegrateConstants;
import kd.wtc.wtis.common.constants.SeeAttDataConstants;
import kd.wtc.wtis.common.kdstring.IntegrationKDString;
import kd.wtc.wtis.utils.WtisPermRelateUtils;

/**
 * @desc : 出勤生成看板
 */
public final class AttDataGenerateDetailFormPlugin extends HRDataBaseEdit implements SeeAttDataConstants, TabSelectListener {
    /**
     * 单次导出数据量上限
     */
    private static final int MAX_PRINT_DATA = 1000000;

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // Initialization runs only when the view is not opened as a new record and the opener
        // passed a whichTab parameter. Otherwise no header field is filled and no tab is forced.
        if (!OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus()) && this.getView().getFormShowParameter().getCustomParam("whichTab") != null) {
            this.initPage();
        }
    }

    private void initPage() {
        // With no resolvable task the method returns before touching tabs or fields.
        DynamicObject attDataGen = this.resolveTaskData();
        if (attDataGen == null) {
            return;
        }
        // tab名字初始化
        SeeAttDataHelper.getInstance().setCreateTabNew(attDataGen, this.getView());
        String customParam = (String) this.getView().getFormShowParameter().getCustomParam("whichTab");
        Tab tab = this.getView().getControl("tabap");
        // beforeBindData calls this method only when whichTab is present, so the switch always
        // gets a non-null string. The opener's names are mapped to tab keys: for example
        // "executetab" activates "extab" and "unexecutetab" activates "unextab". Any other value
        // keeps the default tab.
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
            case "unexecutetab":
                tab.activeTab("unextab");
                break;
            default:
                break;
        }
        // beginInit and endInit bracket the four setValue calls so the values are loaded as
        // initialization rather than handled as user edits.
        this.getView().getModel().beginInit();
        this.getModel().setValue("attperiodentry", attDataGen.get("attperiodentry"));
        this.getModel().setValue("integrationrule", attDataGen.get("integrationrule"));
        this.getModel().setValue("genstatus", attDataGen.get("genstatus"));
        this.getModel().setValue("org", attDataGen.get("org"));
        this.getView().getModel().endInit();
    }

    @Override
    public void registerListener(EventObject eo) {
        super.registerListener(eo);
        // Both click and item-click events from toolbarap are subscribed, but click() here only
        // reacts to the "refresh" key.
        this.addClickListeners("toolbarap");
        this.addItemClickListeners("toolbarap");
        Tab tabAp = this.getView().getControl("tabap");
        // Registers this plugin so every tab switch renders that tab's embedded list through
        // tabSelected.
        tabAp.addTabSelectListener(this);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // The list is rebuilt on every selection, so its data is reloaded each time a tab is
        // opened.
        this.showPageList(tabKey);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (HRStringUtils.equals("refresh", source.getKey())) {
            this.refreshPage();

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate source = (FormOperate) afterDoOperationEventArgs.getSource();
        String operateKey = source.getOperateKey();
        // A null operation result counts as a failure, and nothing further runs.
        if (afterDoOperationEventArgs.getOperationResult() == null || !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        long pk = this.getModel().getDataEntity().getLong("id");
        // The check uses this record's id. A non-empty message means the data rule rejects the
        // operation; the message is shown and the action is skipped.
        String checkString = WTCDataPermissionServiceImpl.getInstance().checkPermRelateMatchDataRule("wtte", this.getView().getFormShowParameter().getFormId(), operateKey, new Object[]{pk}, WtisPermRelateUtils.PERM_RELATE_MAP);
        if (WTCStringUtils.isNotEmpty(checkString)) {
            this.getView().showErrorNotification(checkString);
            return;
        }
        // Dispatches by operate key; any other successful operation ends here with no extra
        // effect.
        if (HRStringUtils.equals("rerun", operateKey)) {
            this.reCalculationOp();
        } else if (HRStringUtils.equals("export", operateKey)) {
            this.exportOp();
        } else if (HRStringUtils.equals("refresh", operateKey)) {
            this.refreshPage();
        } else if (HRStringUtils.equals("exportdetails", operateKey)) {
            this.exportDetailsOp();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only callbacks tagged "taskcloseback" are handled; their return data goes to the message
        // display.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "taskcloseback")) {
            this.taskCallBack(closedCallBackEvent.getReturnData());
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        // When there is a parent view with billlistap, it is refreshed and the parent's action is
        // sent now, so the parent list is up to date before this view closes.
        if (getView().getParentView() != null) {
            BillList billlistap = getView().getParentView().getControl("billlistap");
            if (billlistap != null) {
                billlistap.refresh();
                //否则再次打开可能不是最新数据
                getView().sendFormAction(getView().getParentView());
            }
        }
    }

    /**
     * 获取指定tab的单据列表插件的pageId
     *
     * @param curTab tab页签标识 {@link SeeAttDataConstants}
     * @return 单据列表插件的pageId
     */
    private String getCurTabViewPageId(String curTab) {
        // Returns the pageId stored by renderTabListView under "tab_view_pageId_" plus the tab
        // key, or null if that tab was never rendered in this page.
        return this.getView().getPageCache().get("tab_view_pageId_" + curTab);
    }

    /**
     * 渲染tab页签内容
     *
     * @param targetKey {@link SeeAttDataConstants}
     */
    private void showPageList(final String targetKey) {
        DynamicObject attDataGen = this.resolveTaskData();
        // If the task cannot be resolved, the tip is shown on the parent view, the parent's
        // pending action is sent, and this view closes.
        if (attDataGen == null) {
            getView().getParentView()
                    .showTipNotification(
                            ResManager.loadKDString("此任务已删除，无法查看。", "SeeAttCreateDataEdit_1", "wtc-wtis-fromplugin"));
            getView().sendFormAction(getView().getParentView());
            getView().close();
            return;
        }
        Long taskId = attDataGen.getLong("id");
        String version = attDataGen.getString("version");
        // The current tab key is cached because export, detail export and rerun run in later
        // requests and need to know which tab's list to act on.
        getView().getPageCache().put("tab_cur_key_", targetKey);
        this.renderTabListView(targetKey, taskId, version);
    }

    private DynamicObject resolveTaskData() {
        // Resolution order is: the model entity when its id is nonzero, then the serialized
        // DynamicObject in "attDataGenerate", then a wtis_payatttask query by "number". If none
        // applies, null is returned.
        DynamicObject attDataGen = getModel().getDataEntity();
        if (attDataGen != null && attDataGen.getLong("id") != 0) {
            return attDataGen;
        }
        String str = (String) this.getView().getFormShowParameter().getCustomParam("attDataGenerate");
        if (StringUtils.isNotEmpty(str)) {
            return (DynamicObject) SerializationUtils.deSerializeFromBase64(str);
        }
        String number = (String) this.getView().getFormShowParameter().getCustomParam("number");
        if (StringUtils.isNotEmpty(number)) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("wtis_payatttask");
            QFilter qFilter = new QFilter("number", "=", number);
            // queryOne loads only the listed fields, so a record found by number carries just id,
            // version, creator, integrationrule, attperiodentry, org and genstatus.
            return helper
                    .queryOne("id,version,creator,integrationrule,attperiodentry,org,genstatus", qFilter);
        }
        return null;
    }
    /**
     * 渲染列表数据及操作列表插件后续交互处理
     *
     * @param targetKey Tab页签
     * @param taskId    计算任务id
     * @param version   方案版本号
     */
    private void renderTabListView(final String targetKey, Long taskId, String version) {
        ListShowParameter listShowParameter = new ListShowParameter();
        // The list opens inside the container whose key equals targetKey, so each tab hosts its
        // own list form.
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        listShowParameter.getOpenStyle().setTargetKey(targetKey);
        listShowParameter.setCustomParam("taskid", taskId);
        listShowParameter.setCustomParam("showtype", targetKey);
        listShowParameter.setCustomParam("tasknumber", version);

        // 查询当前任务下的明细id
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtis_payatttaskdetail");
        // Collects the ids of all wtis_payatttaskdetail rows with this taskid. A task without
        // details passes an empty list.
        DynamicObject[] details = helper.query("id", new QFilter[]{new QFilter("taskid", "=", taskId)});
        List<Long> detailIds = Arrays.stream(details).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        listShowParameter.setCustomParam("detailIds", detailIds);
        // ruleId is read from the model, not from the resolved task.
        Long ruleId = getModel().getDataEntity().getLong("integrationrule.id");
        listShowParameter.setCustomParam("tabap", targetKey);
        listShowParameter.setCustomParam("ruleId", ruleId);
        listShowParameter.setShowTitle(false);
        listShowParameter.setBillFormId("wtis_payatttaskdetail");
        // wtbs_rimlesslist is the form shell, and billFormId selects the detail entity it lists.
        listShowParameter.setFormId("wtbs_rimlesslist");

        // The pageId is cached under the tab key so later operations can fetch the child view with
        // getView. Rendering the same tab again overwrites the stored id.
        this.getView().getPageCache().put("tab_view_pageId_" + targetKey, listShowParameter.getPageId());
        this.getView().showForm(listShowParameter);
        this.getView().updateView(targetKey);
    }

    /**
     * 查询并导出数据
     */
    private void exportOp() {
        // Reads the tab key and pageId cached by showPageList. If no list has been shown for that
        // tab, tabView is null and the export does nothing.
        String curTabKey = this.getView().getPageCache().get("tab_cur_key_");
        String pageId = getCurTabViewPageId(curTabKey);
        IFormView tabView = this.getView().getView(pageId);
        if (tabView == null) {
            return;
        }
        ListSelectedRowCollection selectedRows = ((ListView)tabView).getSelectedRows();
        List<Long> collect ;
        // With no selected rows, every row of the current tab returned by SeeAttDataHelper is
        // exported. Otherwise only the selected primary keys, cast to Long, are exported.
        if (selectedRows.isEmpty()) {
            DynamicObject[] tabAllAttData = SeeAttDataHelper.getInstance().getTabAllAttData(this.getView());
            collect = Arrays.stream(tabAllAttData).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        }else {
             collect = selectedRows.stream().map(row -> (Long)row.getPrimaryKeyValue()).collect(Collectors.toList());
        }
        // The limit is 1,000,000 ids. For example, 1,000,001 ids show a tip and nothing is
        // exported.
        if (collect.size() > MAX_PRINT_DATA) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("暂不支持单次导出超过100万以上的数据，请分批次导出。", "SeeAttIntegrDataEdit_0", "wtc-wtis-fromplugin"));
            return;
        }
        // The ids reach the child list as a JSON array in its page cache under "exportidlist". The
        // child's exportlist_expt operation then runs, and sendFormAction pushes the child's
        // resulting actions to the client.
        tabView.getPageCache().put("exportidlist", JSONObject.toJSONString(collect));
        tabView.invokeOperation("exportlist_expt");
        this.getView().sendFormAction(tabView);
    }

    /**
     * 导出明细数据
     */
    private void exportDetailsOp() {

        String curTabKey = this.getView().getPageCache().get("tab_cur_key_");
        String pageId = getCurTabViewPageId(curTabKey);
        IFormView tabView = getView().getView(pageId);
        if (tabView == null) {
            return;
        }
        // Detail export leaves row choice to the child list and only invokes its exportdetails
        // operation.
        tabView.invokeOperation("exportdetails");
        getView().sendFormAction(tabView);

    }

    private void reCalculationOp() {
        String showType = this.getView().getPageCache().get("tab_cur_key_");
        // The selected ids are read from this form's page cache under "selectidset" plus the
        // current tab key. This class only reads that key and never writes it.
        String pageKey = "selectidset" + showType;
        List<Long> idList = new HRPageCache(getPageCache()).get(pageKey, List.class);
        if (idList == null || idList.isEmpty()) {
            getView().showTipNotification(IntegrationKDString.emptyData());
            return;
        }
        DynamicObject[] queryDynObj = SeeAttDataHelper.getInstance().getCreateAttData(idList);
        if (queryDynObj == null || queryDynObj.length == 0) {
            getView().showTipNotification(IntegrationKDString.emptyData());
            return;
        }
        for (DynamicObject dynObj : queryDynObj) {
            // One loaded record with a null generstatus or the value "1" aborts the whole rerun
            // with an error, so no record is recalculated.
            if (dynObj.get("generstatus") == null || AttDataIntegrateConstants.GENSTATU_ONE.equals(dynObj.get("generstatus").toString())) {
                this.getView().showErrorNotification(IntegrationKDString.reCalculationError());
                return;
            }
        }
        // Only the task's creator may rerun; the creator's base data id is compared with the
        // current user id.
        long creatorId = WTCDynamicObjectUtils.getBaseDataId(this.resolveTaskData(), "creator");
        long userId = UserServiceHelper.getCurrentUserId();
        if (creatorId != userId) {
            this.getView().showErrorNotification(IntegrationKDString.creatorError());
            return;
        }
        List<Long> attDataIdList = Arrays.stream(queryDynObj).map(dynamicObject -> dynamicObject.getLong("id"))
                .collect(Collectors.toList());
        // The filter limits recalculation to the loaded ids and excludes generstatus equal to
        // AttDataIntegrateConstants.GENSTATU_ONE.
        QFilter qFilter = new QFilter("id", "in", attDataIdList);
        qFilter.and(new QFilter("generstatus", "!=", AttDataIntegrateConstants.GENSTATU_ONE));
        // The task id is taken from the first record, and all loaded records are treated as
        // belonging to that task.
        Long taskId = queryDynObj[0].getLong("taskid");
        AttJobTaskHelper.getInstance().recalculation(taskId, this.getView(), this, qFilter);
        // 重算提交后刷新页面内容
        this.refreshPage();

    }

    /**
     * 刷新当前页面tab内容
     */
    private void refreshPage() {
        Tab tab = getView().getControl("tabap");
        // Re-renders the current tab and activates it again so the reloaded list is the one on
        // screen.
        String currentTab = tab.getCurrentTab();
        this.showPageList(currentTab);
        tab.activeTab(currentTab);
    }

    /**
     * 计算任务完成回调后，页面信息展示处理
     *
     * @param returnData 后台处理结果
     */
    private void taskCallBack(Object returnData) {

        // Display of the background result is delegated entirely to AttJobTaskHelper.showFormMsg.
        AttJobTaskHelper.showFormMsg(returnData, this.getView());

    }

}
