/*
 * Drives the list page of attendance data generation tasks (entity wtis_payatttask): it sorts rows
 * newest first, opens a task's detail form on a tab chosen by the clicked column, and runs the
 * toolbar operations once the platform reports them successful. billListHyperLinkClick and
 * beforeShowBill share state through the page cache keys "whichTab", "caption" and
 * "attDataGenerate": the click writes them and the later bill-open reads them. Deletion is a chain
 * of deleteOp, checkDelete, a confirm dialog, confirmCallBack, checkDelete again and then
 * deleteData inside one transaction. Closed-form callbacks start background jobs, and when a job
 * ends taskCallBack uses the START_ATTRECORD_PUSH flag to pick which result page to show.
 */
package kd.wtc.wtis.fromplugin.web.integration;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.wtc.wtbs.business.auth.WTCDataPermissionServiceImpl;
import kd.wtc.wtbs.business.task.base.WTCDistributeTaskHelper;
import kd.wtc.wtbs.business.task.common.WTCTaskStatus;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtis.business.attdata.impl.AttDataPushServiceImpl;
import kd.wtc.wtis.business.attdata.service.IAttDataPushService;
import kd.wtc.wtis.business.web.attdataintegrate.AttDataGenerateHelper;
import kd.wtc.wtis.business.web.attdataintegrate.SeeAttDataHelper;
import kd.wtc.wtis.business.web.schedule.AttJobTaskHelper;
import kd.wtc.wtis.common.constants.AttDataIntegrateConstants;
import kd.wtc.wtis.common.kdstring.IntegrationKDString;
import kd.wtc.wtis.entity.AttPushAndValidResp;
import kd.wtc.wtis.utils.WtisPermRelateUtils;

/**
 * 考勤数据生成任务 - 列表
 */
public final class AttDataGenerateList extends HRDataBaseList {

    /**
     * Shared logger for push failures, delete failures and background-task callback payloads.
     */
    private static final Log LOG = LogFactory.getLog(AttDataGenerateList.class);

    /**
     * 考勤信息汇总生成任务 helper
     */
    private static HRBaseServiceHelper attDataGenerateServiceHelper;
    /**
     * 考勤信息汇总计算明细表 helper
     */
    private static HRBaseServiceHelper subTaskHelper;
    //考勤数据生成任务明细表
    private static HRBaseServiceHelper taskDetailHelper;
    //考勤数据生成任务明细数据表
    private static HRBaseServiceHelper taskDetailDataHelper;

    static {
        // Each helper is bound to one entity number. deleteData clears four of these entities in
        // the order task, subtask, detail data, detail.
        attDataGenerateServiceHelper = new HRBaseServiceHelper("wtis_payatttask");
        subTaskHelper = new HRBaseServiceHelper("wtis_payattsubtask");
        taskDetailHelper = new HRBaseServiceHelper("wtis_payatttaskdetail");
        taskDetailDataHelper = new HRBaseServiceHelper("wtis_payattdatainfo");
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // Newest-created rows come first, and modify time breaks ties; this ordering is added
        // after the base class has set its filter.
        setFilterEvent.setOrderBy("createtime desc,modifytime desc");
    }

    @Override
    public void beforeShowBill(final BeforeShowBillFormEvent e) {
        // For an existing record the values cached by the last hyperlink click are forwarded as
        // custom params. For a new record a "newAttDataGenerate" close callback is attached, so
        // closedCallBack can dispatch the generation jobs.
        super.beforeShowBill(e);
        BillShowParameter parameter = (BillShowParameter) e.getParameter();
        // The tab cached by a hyperlink click serves that one open only.
        String tabKey = getPageCache().get("whichTab");
        getPageCache().remove("whichTab");
        if (WTCStringUtils.isNotEmpty(tabKey) && !OperationStatus.ADDNEW.equals(parameter.getStatus())) {
            parameter.setCaption(getPageCache().get("caption"));
            parameter.setCustomParam("whichTab", tabKey);
            parameter.setCustomParam("attDataGenerate",
                getPageCache().get("attDataGenerate"));
        } else if (OperationStatus.ADDNEW.equals(parameter.getStatus())) {
            parameter.setCloseCallBack(new CloseCallBack(this, "newAttDataGenerate"));
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        // The task is reloaded by the current row's id rather than read from the list row, so a
        // row deleted meanwhile is caught here and the default open is cancelled.
        IListView listView = (IListView) getView();
        ListSelectedRow baseDataListRow = listView.getCurrentSelectedRowInfo();
        Object primaryKeyValue = baseDataListRow.getPrimaryKeyValue();
        DynamicObject attDataGenerate = new HRBaseServiceHelper("wtis_payatttask").loadDynamicObject(new QFilter("id", "=",
            primaryKeyValue));
        if (attDataGenerate == null) {
            this.getView()
                .showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "AttDataGenerateList_7",
                    "wtc-wtis-fromplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // 任务未结束时不支持查看明细
        String status = attDataGenerate.getString("taskstatus");
        // Stored status codes are mapped to WTCTaskStatus; only tasks whose status isEnd may open
        // the detail, and others get a tip and a cancelled click.
        WTCTaskStatus wtcTaskStatus = WTCTaskStatus.from(status);
        if (!wtcTaskStatus.isEnd()) {
            // 生成任务执行中
            getView().showTipNotification(IntegrationKDString.generateComStatus());
            args.setCancel(true);
            return;
        }
        // The whole task object is Base64-serialized into the page cache so that beforeShowBill,
        // which runs afterwards on the same page, can pass it on without another load.
        String cacheString = SerializationUtils.serializeToBase64(attDataGenerate);
        this.getView().getPageCache().put("attDataGenerate", cacheString);
        String whichTab = "executetab"; // 跳转的tab页
        // The clicked column picks the target tab; for example succeedattperson gives successtab,
        // and any unlisted column keeps the default executetab.
        switch (fieldName){
            case "version":
            case "runattperson":
                whichTab = "executetab";
                break;
            case "succeedattperson":
                whichTab = "successtab";
                break;
            case "failedattperson":
                whichTab = "failtab";
                break;
            case "notrunattperson":
                whichTab = "unexecutetab";
                break;
            default:
                break;
        }
        this.getView().getPageCache().put("whichTab", whichTab);
        // 设置跳转标题
        String version = attDataGenerate.getString("version");
        // The detail form's caption is built from the task's version string.
        String caption = IntegrationKDString.seeCreateDate(version);
        this.getView().getPageCache().put("caption", caption);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // A null operation result or a failed one leaves the page untouched, so none of the
        // handlers below runs for a rejected operation.
        if (afterDoOperationEventArgs.getOperationResult() == null
            || !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        IListView listView = (IListView) getView();
        // The current row and the whole selection are captured once; rerun and stop take both so
        // they can refuse multiple selections and still act on the focused row.
        ListSelectedRow baseDataListRow = listView.getCurrentSelectedRowInfo();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        if ("addnew".equals(operateKey)) {
            addNewOp();
        } else if ("tootherpage".equals(operateKey)) {
            toOtherPageOp();
        } else if ("rerun".equals(operateKey)) {
            reRunOp(baseDataListRow, selectedRows);
        } else if ("stop".equals(operateKey)) {
            stopOp(baseDataListRow, selectedRows);
        } else if ("del".equals(operateKey)) {
            deleteOp(selectedRows);
        } else if ("push".equals(operateKey)) {
            // Unlike rerun, stop and delete, push gathers the primary keys of every selected row
            // and handles all of them in one dispatch.
            List<Object> idList = Lists.newArrayListWithExpectedSize(selectedRows.size());
            for (ListSelectedRow selectedRow : selectedRows) {
                idList.add(selectedRow.getPrimaryKeyValue());
            }
            try{
                // Any exception from loading or dispatching is logged with its cause and rethrown
                // as a KDBizException carrying a localized message, so the operation ends with a
                // business error.
                DynamicObject[] attDatas = attDataGenerateServiceHelper.loadDynamicObjectArray(new QFilter("id", "in", idList).toArray());
                IAttDataPushService iAttDataPushService = (IAttDataPushService) WTCAppContextHelper.getBean(AttDataPushServiceImpl.class);
                iAttDataPushService.dispatch(this, attDatas, null);
            }catch (Exception e){
                LOG.error("AttDataGenerateList afterDoOperation error", e);
                throw new KDBizException(ResManager.loadKDString("数据推送时出现异常。", "AttDataGenerateList_10",
                        "wtc-wtis-fromplugin", new Object[0]));
            }
        }
    }

    /**
     * 跳转考勤数据推送任务列表
     */
    public void toOtherPageOp() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("wtis_payattpushtask");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The page id joins this list's page id with the target form id, so repeated clicks from
        // the same list always produce the same page id.
        showParameter.setPageId(getView().getPageId() + "wtis_payattpushtask");
        getView().showForm(showParameter);
    }

    private void addNewOp() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("wtis_attdata_add");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The same "newAttDataGenerate" action id as in beforeShowBill is used, so both ways of
        // creating a task end up in the same branch of closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, "newAttDataGenerate"));
        this.getView().showForm(showParameter);
    }

    /**
     * 校验可删除的数据
     * @param selectedRows  选中的数据行
     * @return  判定是否可删除
     */
    private boolean checkDelete(ListSelectedRowCollection selectedRows) {
        // An empty selection returns false without a message; more than one row gets a tip, so at
        // most one task can pass this check.
        if (selectedRows.size() == 0) {
            return false;
        }
        if(selectedRows.size() > 1){
            this.getView().showTipNotification(ResManager.loadKDString("只允许选择单条数据删除。", "AttDataGenerateList_15",
                    "wtc-wtis-fromplugin", new Object[0]));
            return false;
        }
        //先校验：创建人须为当前用户，且状态不能为运行中或终止中
        List<String> numberList = new ArrayList<>(10);
        // Tasks are matched by bill number here, while deleteData later removes them by primary
        // key.
        for (ListSelectedRow selectedRow : selectedRows) {
            numberList.add(selectedRow.getNumber());
        }
        QFilter filter = new QFilter("number", "in", numberList);
        //选中的考勤数据
        DynamicObject[] attSelectDatas = attDataGenerateServiceHelper.loadDynamicObjectArray(filter.toArray());
        // If no task has the selected number, for example after another user removed it, the check
        // fails silently.
        if(attSelectDatas.length == 0){
            return false;
        }
        // Every loaded task must have been created by the current user and must not be running or
        // terminating; the first failing task shows its message and ends the check.
        for(DynamicObject attSelectData : attSelectDatas){
            long creatorId = attSelectData.getLong("creator.id");
            if(creatorId != UserServiceHelper.getCurrentUserId()){
                this.getView().showErrorNotification(IntegrationKDString.delMySelfTask());
                return false;
            }
            String taskStatus = attSelectData.getString("taskstatus");
            if (WTCTaskStatus.TERMINATING.getCode().equals(taskStatus)
                    || WTCTaskStatus.RUNNING.getCode().equals(taskStatus)) {
                // 不能删除
                this.getView().showTipNotification(ResManager.loadKDString("终止中或运行中数据不可删除。",
                        "AttDataGenerateList_14", "wtc-wtis-fromplugin", new Object[0]));
                return false;
            }
        }
        // 条件1：集成状态=A
        QFilter canDeleteFilter = new QFilter("integratestatus",
                "=", "A");
        // 条件2：集成状态=C 且推送成功人数=0 且推送失败人数=0
        canDeleteFilter.or(new QFilter("integratestatus", "=",
                "C")
                .and(new QFilter("insuccessnum", "=", 0))
                .and(new QFilter("infailnum", "=", 0)));
        // Adds the deletable condition to the number filter: integratestatus "A", or
        // integratestatus "C" with both insuccessnum and infailnum equal to 0. For example a "C"
        // task with insuccessnum 3 matches nothing, the array is empty and the in-use tip is
        // shown.
        filter.and(canDeleteFilter);
        DynamicObject[] attDatas = attDataGenerateServiceHelper.loadDynamicObjectArray(filter.toArray());
        if (attDatas.length == 0) {
            // 考勤数据使用中或已被使用，无法删除。
            this.getView().showTipNotification(ResManager.loadKDString("考勤数据使用中或已被使用，无法删除。",
                    "AttDataGenerateList_0", "wtc-wtis-fromplugin", new Object[0]));
            return false;
        }
        // True only for one selected task that passed the ownership, status and deletable checks.
        return true;
    }

    private void deleteOp(ListSelectedRowCollection selectedRows) {
        // This only asks for confirmation. The real deletion happens in confirmCallBack under the
        // callback id "confirm", and the selected row count is formatted into the {0} placeholder
        // of the message.
        if (checkDelete(selectedRows)) {
            String message = MessageFormat.format(ResManager.loadKDString("删除选中的{0}条记录后将无法恢复，", "AttDataGenerateList_8",
                    "wtc-wtis-fromplugin", new Object[0]) + "\r\n"
                    + ResManager.loadKDString("确定要删除该记录吗？", "AttDataGenerateList_9",
                    "wtc-wtis-fromplugin", new Object[0]), selectedRows.size());
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("confirm", this);
            this.getView().showConfirm(message, MessageBoxOptions.OKCancel,
                    ConfirmTypes.Delete, confirmCallBackListener);
        }
    }

    /**
     * 删除选中的对象
     * @param selectedRows  选中的数据行
     */
    private void deleteData(ListSelectedRowCollection selectedRows) {
        TXHandle txHandle = null;
        try {
            // Each primary key is parsed from its string form. A non-numeric key throws before the
            // transaction opens and reaches the catch block with a null handle.
            List<Long> taskIds = selectedRows.stream().map(selectedRow -> Long.parseLong(selectedRow.getPrimaryKeyValue().toString())).collect(Collectors.toList());
            // All four deletes share the handle named deleteAttData, so they end together when the
            // handle is closed in finally.
            txHandle = TX.required("deleteAttData");
            // 1、考勤数据生成任务
            QFilter deleteFilterTask = new QFilter("id", "in", taskIds);
            attDataGenerateServiceHelper.deleteByFilter(deleteFilterTask.toArray());
            // 2、考勤信息汇总计算明细表
            QFilter deleteFilterSubTask = new QFilter("taskid", "in", taskIds);
            subTaskHelper.deleteByFilter(deleteFilterSubTask.toArray());
            // 3、考勤数据生成任务明细数据表
            Map<Long, List<Long>> detailIdsByTaskIds = SeeAttDataHelper.getInstance().getDetailIdsByTaskIds(taskIds);

            // Detail ids from all tasks are flattened into a set, which removes duplicates before
            // building the "in" filter.
            Set<Long> detailIds = detailIdsByTaskIds.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
            QFilter deleteFilterTaskDetailData = new QFilter("taskdetail", "in", detailIds);
            taskDetailDataHelper.deleteByFilter(deleteFilterTaskDetailData.toArray());
            // 4、考勤数据生成任务明细表
            QFilter deleteFilterTaskDetail = new QFilter("taskid", "in", taskIds);
            taskDetailHelper.deleteByFilter(deleteFilterTaskDetail.toArray());
            // 删除成功页面提示
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                    "AttDataGenerateList_6", "wtc-wtis-fromplugin", new Object[0]));
        } catch (Exception e) {
            // On any failure the handle, if one was opened, is marked for rollback so the earlier
            // deletes are undone, and an error is shown instead of the success notification.
            LOG.info("AttDataGenerateList.itemClick.e:{}",e);
            this.getView().showErrorNotification(ResManager.loadKDString("删除失败。",
                    "AttDataGenerateList_11", "wtc-wtis-fromplugin", new Object[0]));
            Optional.ofNullable(txHandle).ifPresent(TXHandle::markRollback);
        } finally {
            if (txHandle != null) {
                // Closing always runs and ends the transaction, which is then either kept or
                // rolled back according to the mark set above.
                txHandle.close();
            }
        }

    }

    /**
     * 终止选中的运行中任务
     */
    public void stopOp(ListSelectedRow baseDataListRow, ListSelectedRowCollection selectedRows) {
        // Stop works on exactly one task: multiple rows get a tip, and a missing current row
        // returns silently.
        if (selectedRows.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("终止只允许选择单条数据。", "AttDataGenerateList_2",
                    "wtc-wtis-fromplugin", new Object[0]));
            return;
        }
        if (baseDataListRow == null) {
            return;
        }
        String number = baseDataListRow.getNumber();
        // The primary key is cast to Long because it is used as the distributed task id in
        // stopTaskJob.
        Long primaryKeyValue = (Long) baseDataListRow.getPrimaryKeyValue();
        DynamicObject attData = attDataGenerateServiceHelper.loadDynamicObject(new QFilter("number",
            "=", number));
        if (attData == null) {
            // 数据不存在
            this.getView()
                .showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "AttDataGenerateList_7",
                    "wtc-wtis-fromplugin", new Object[0]));
            return;
        }
        // Only the task's creator may stop it.
        if (attData.getLong("creator.id") != UserServiceHelper.getCurrentUserId()) {
            this.getView().showErrorNotification(IntegrationKDString.stopMySelfTask());
            return;
        }

        // 任务状态-》 进入运行中状态才能进行该操作
        if (WTCTaskStatus.RUNNING.getCode().equals(attData.getString("taskstatus"))) {
            // 终止任务
            List<String> numberList = new ArrayList<>(10);
            numberList.add(number);
            // The stored task status is set to "C" by number before the background job is told to
            // terminate; the view is then refreshed to show the new status.
            AttDataGenerateHelper.updateAttDataStatus(numberList, "C");
            stopTaskJob(primaryKeyValue);
            getView().updateView();
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("只能终止状态为运行中的任务。", "AttDataGenerateList_5",
                    "wtc-wtis-fromplugin", new Object[0]));
        }
    }

    /**
     * 重新计算选中的任务
     */
    public void reRunOp(ListSelectedRow baseDataListRow, ListSelectedRowCollection selectedRows) {
        // Rerun checks in this order: single row, task exists, generation status allowed, caller
        // is the creator, failures exist, data permission. Only then does it start the
        // recalculation.
        if (selectedRows.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("重算只允许选择单条数据。", "AttDataGenerateList_1",
                    "wtc-wtis-fromplugin", new Object[0]));
            return;
        }
        if (baseDataListRow == null) {
            return;
        }
        Object taskId = baseDataListRow.getPrimaryKeyValue();
        DynamicObject attData = attDataGenerateServiceHelper.loadDynamicObject(new QFilter("id",
            "=", taskId));
        if (attData == null) {
            // 数据不存在
            this.getView()
                .showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "AttDataGenerateList_7",
                    "wtc-wtis-fromplugin", new Object[0]));
            return;
        }
        // 仅指定的生成状态才能重算
        Set<String> status = Sets.newHashSet(AttDataIntegrateConstants.NOTEXECUTE, AttDataIntegrateConstants.ERROR, AttDataIntegrateConstants.HALF);
        // Only the NOTEXECUTE, ERROR and HALF generation statuses may be recalculated; any other
        // value shows reCalculationError.
        String genStatus = attData.getString("genstatus");
        if (!status.contains(genStatus)) {
            this.getView()
                .showErrorNotification(IntegrationKDString.reCalculationError());
            return;
        }
        if (attData.getLong("creator.id") != UserServiceHelper.getCurrentUserId()) {
            this.getView()
                .showErrorNotification(ResManager.loadKDString("只能重新生成自己创建的推送数据生成任务。",
                    "AttDataGenerateList_4", "wtc-wtis-fromplugin", new Object[0]));
            return;
        }
        // 失败人数与未执行人数之和不为0 才允许重算
        int genFailNum = attData.getInt("failedattperson");
        int genUnExNum = attData.getInt("notrunattperson");
        // For example 0 failed and 0 not-run persons gives 0, so there is nothing to redo and an
        // error is shown; 2 failed and 0 not-run passes.
        if ((genFailNum + genUnExNum) == 0) {
            this.getView()
                .showErrorNotification(ResManager.loadKDString("任务执行异常，请重新生成汇总数据。",
                    "AttDataGenerateList_3", "wtc-wtis-fromplugin", new Object[0]));
            return;
        }

        //数据权限控制
        String checkString = WTCDataPermissionServiceImpl.getInstance().checkPermRelateMatchDataRule("wtte",
                "wtis_seeattcreatedata", "recalculation", new Object[]{taskId},
                WtisPermRelateUtils.PERM_RELATE_MAP);
        // The permission service returns a non-empty message when the "recalculation" permission
        // does not match the data rule for this task id; an empty result means allowed.
        if (WTCStringUtils.isNotEmpty(checkString)) {
            this.getView().showErrorNotification(checkString);
            return;
        }
        // Builds the condition generstatus != GENSTATU_ONE and hands it to recalculation with the
        // task id, this view and this plugin.
        QFilter qFilter = new QFilter("generstatus", "!=", AttDataIntegrateConstants.GENSTATU_ONE);
        AttJobTaskHelper.getInstance().recalculation((Long) taskId, this.getView(), this, qFilter);
        // 刷新 页面数据
        getView().updateView();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("newAttDataGenerate".equals(actionId)) {
            // The add form returns a map; a null return, for example when the form is closed
            // without confirming, does nothing.
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            // Only the listed keys are copied from the return data, so a missing key is stored as
            // null in the job params.
            Map<String, Object> params = Maps.newHashMapWithExpectedSize(returnData.size());
            params.put("opType", "addnew");
            params.put("personentity", returnData.get("personentity"));
            params.put("orgid", returnData.get("orgid"));
            params.put("ORG_ID_LIST", returnData.get("ORG_ID_LIST"));
            params.put("ADMIN_ORG_ID_LIST", returnData.get("ADMIN_ORG_ID_LIST"));
            params.put("EXCLUDE_FILE_LIST", returnData.get("EXCLUDE_FILE_LIST"));
            dispatchJobs(returnData, params);
        } else if (StringUtils.equals(closedCallBackEvent.getActionId(), "taskcloseback")) {
            taskCallBack(closedCallBackEvent.getReturnData());
        } else if(StringUtils.equals(closedCallBackEvent.getActionId(), "wtis_quicksum")){
            quickSumCallBack(closedCallBackEvent);
        } else if(StringUtils.equals(closedCallBackEvent.getActionId(), "wtis_quicksumpush")) {
            quickSumAndPushCallBack(closedCallBackEvent);
        } else if (StringUtils.equals(closedCallBackEvent.getActionId(), AttDataIntegrateConstants.PAGE_WTIS_PUSHCONFIRM)
                || StringUtils.equals(closedCallBackEvent.getActionId(), AttDataIntegrateConstants.PUSH_TASK_CLOSE_BACK)
                || StringUtils.equals(closedCallBackEvent.getActionId(), AttDataIntegrateConstants.PAGE_WTIS_STORAGE_CONFIRM)) {
            // All push-related callbacks (push confirm, push task close, storage confirm) are
            // passed to the push service, which received this plugin when it dispatched.
            IAttDataPushService iAttDataPushService =
                    (IAttDataPushService) WTCAppContextHelper.getBean(AttDataPushServiceImpl.class);
            iAttDataPushService.closeBack(this, closedCallBackEvent);
        }
    }

    private void dispatchJobs(Map<String, Object> returnData, Map<String, Object> params) {
        // The datainfoentity list decides the dispatch: one entry starts one job, and any other
        // count, including zero, goes through the batch path.
        List<Map<String, Long>> infoEntryList = (List<Map<String, Long>>) returnData.get("datainfoentity");
        // 按数据条目数决定单个任务或批量任务
        if (infoEntryList.size() == 1) {
            // In the single-job path the entry is merged last, so an entry key overrides the same
            // key in params.
            params.putAll(infoEntryList.get(0));
            // 只有一个任务的情况发起后台任务
            AttJobTaskHelper.getInstance().dispatchJob(params, this, getView());
        } else {
            // In the batch path each entry becomes its own map in the order entry, version,
            // params, so params win on key clashes. getTaskVersion is called once per entry; for
            // example 3 entries give 3 maps in one batch under "wtis_payatt".
            Collection<Object> coll = Lists.newArrayListWithCapacity(infoEntryList.size());
            for (Map<String, Long> entryInfo : infoEntryList) {
                Map<String, Object> map = new HashMap<>(16);
                map.putAll(entryInfo);
                map.put("version", AttJobTaskHelper.getTaskVersion());
                map.putAll(params);
                coll.add(map);
            }
            // 使用分发任务批量创建任务
            WTCDistributeTaskHelper.batchRunTaskBackground(getView(), "wtis_payatt", coll);
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // List rows are supplied by AttDataListProvider instead of the default provider.
        args.setListDataProvider(new AttDataListProvider());
    }

    @Override
    public void setEnableCustomSum(EnableCustomSumEvent args) {
        super.setEnableCustomSum(args);
        // Custom summing is turned off for this list.
        args.setEnableCustomSum(false);
    }

    private void taskCallBack(Object result) {
        LOG.info("AttDataGenerate taskCallBack : {}", result);
        // A null result and a result that is not a Map are ignored; only a Map with a "taskinfo"
        // JSON string can lead to a result page.
        if(result == null){
            return;
        }
        if (result instanceof Map) {
             //判断是否为"汇总+推送"任务：查TaskInfo.data中是否包含"START_ATTRECORD_PUSH"参数
            Map<String, Object> resultMap = (Map<String, Object>) result;
            boolean isSumAndPush = false;
            String taskInfoStr = (String) resultMap.get("taskinfo");
            if (StringUtils.isNotBlank(taskInfoStr)) {
                TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                if (taskInfo != null) {
                    String data = taskInfo.getData();
                    if (StringUtils.isNotBlank(data)) {
                        JSONObject dataObj = JSONObject.parseObject(data);
                        // Only the presence of START_ATTRECORD_PUSH is tested, not its value; it
                        // is the key quickSumAndPushCallBack adds to its job params.
                        if (dataObj != null && dataObj.get("START_ATTRECORD_PUSH") != null) {
                            isSumAndPush = true;
                        }
                    }
                }
            }
            if (isSumAndPush) {
                handleSumAndPushTaskResult(resultMap);
            } else {
                handleSingleTaskResult(resultMap);
            }
        }
    }

    private void handleSumAndPushTaskResult(Map<String, Object> resultMap) {
        // 从TaskInfo.data中获取TASK_PUSH_RESULT
        String taskInfoStr = (String) resultMap.get("taskinfo");
        // The TaskInfo is parsed again here; a blank string, a null TaskInfo, blank data or
        // unparsable JSON ends the method without a page.
        if (StringUtils.isBlank(taskInfoStr)) {
            return;
        }
        TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
        if (taskInfo == null) {
            return;
        }
        String data = taskInfo.getData();
        if (StringUtils.isBlank(data)) {
            return;
        }
        JSONObject dataObj = JSONObject.parseObject(data);
        if (dataObj == null) {
            return;
        }
        AttPushAndValidResp pushResp = dataObj.getObject("TASK_PUSH_RESULT", AttPushAndValidResp.class);
        // A successful push with a non-null result map opens the wtis_pushresult modal, passing
        // that map as a JSON string in the "data" param.
        if (pushResp != null && pushResp.isSuccess() && pushResp.getResult() != null) {
            // 推送成功，跳转推送成功结果页
            Map<String, Object> pushResult = pushResp.getResult();
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("wtis_pushresult");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("data", SerializationUtils.toJsonString(pushResult));
            this.getView().showForm(formShowParameter);
        } else {
            // 推送失败，跳转"汇总+推送结果页面"
            dataObj.put("pushFailed", true);
            // When the push failed, the whole task data object gets pushFailed set to true and a
            // reason added; for example a response with errMsg X gives X, and a missing
            // TASK_PUSH_RESULT gives the default pushShowFail text.
            dataObj.put("pushFailReason", pushResp != null ? pushResp.getErrMsg() : IntegrationKDString.pushShowFail());
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("wtis_sumpushproresult");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("result", dataObj);
            this.getView().showForm(showParameter);
        }
    }

    private void handleSingleTaskResult(Map<String, Object> resultMap) {
        String taskInfoStr = (String) resultMap.get("taskinfo");
        if (StringUtils.isNotBlank(taskInfoStr)) {
            TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
            // The result page opens only after TaskInfo reports the task has ended; its data is
            // parsed as JSON and passed as "result" to wtis_generateproresult.
            if (taskInfo.isTaskEnd()) {
                String data = taskInfo.getData();
                JSONObject obj = (JSONObject) JSONObject.parse(data);
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("wtis_generateproresult");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("result", obj);
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * 终止任务
     */
    public void stopTaskJob(Long primaryKeyValue) {
        // Termination uses the same "wtis_payatt" task type as the batch dispatch; this method is
        // reached from stopOp after the status was updated.
        WTCDistributeTaskHelper.terminateTask(primaryKeyValue, "wtis_payatt");
        getView().showMessage(ResManager.loadKDString("任务正在终止，请稍候。", "AttDataIntegrateList_18",
                "wtc-wtis-fromplugin", new Object[0]));
    }

    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Only the "confirm" callback answered with Yes deletes; any other button leaves the data
        // in place.
        if (WTCStringUtils.equals(event.getCallBackId(), "confirm")) {
            if (MessageBoxResult.Yes == event.getResult()) {
                // The selection is read again from the view and checked again, because the task
                // may have changed while the dialog was open.
                ListSelectedRowCollection list = ((IListView) getView()).getSelectedRows();
                //删除逻辑前再次校验可删除数据
                if(checkDelete(list))
                {
                       deleteData(list);
                    // Clearing the selection and refreshing the list run after deleteData returns,
                    // whether it committed or rolled back.
                    list.clear();
                    ((IListView) getView()).refresh();
                }

            }
        }
    }

    private Map<String,Object> validateAndExtractReturnMap(Map<String, Object> returnMap) {
        Object period = returnMap.get("period");
        Object org = returnMap.get("org");
        Object attFileBoIds = returnMap.get("attfileid");
        // The quick forms must return a non-null period and org, and attfileid must be a fastjson
        // JSONArray; otherwise null is returned and the caller shows an error.
        if (null == period || null == org || !(attFileBoIds instanceof JSONArray)) {
            return null;
        }

        // The rule id is cast to Long and may be null; ATTRECORD_PUSH_ALLSUCCESS is passed through
        // unchanged.
        Long ruleId = (Long) returnMap.get("attgenerateruleId");
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(10);
        params.put("opType", "addnew");
        params.put("personentity", ((JSONArray) attFileBoIds).toJavaList(Long.class));
        // The org is parsed from its string form; for example "1001" gives 1001L, while a
        // non-numeric value throws NumberFormatException.
        params.put("orgid", Long.parseLong(org.toString()));
        params.put("attperiodId", period);
        params.put("attgenerateruleId", ruleId);
        params.put("ATTRECORD_PUSH_ALLSUCCESS",
                returnMap.get("ATTRECORD_PUSH_ALLSUCCESS"));
        return params;
    }

    /**
     * "一键汇总"任务
     */
    private void quickSumCallBack(ClosedCallBackEvent callBackEvent) {
        Object returnData = callBackEvent.getReturnData();
        LOG.info("AttDataGenerate quickSumCallBack : {}", returnData);
        // Non-map return data, for example after the quick form is closed with nothing returned,
        // is ignored silently.
        if(!(returnData instanceof Map)){
            return;
        }
        Map<String, Object> params = validateAndExtractReturnMap((Map<String, Object>) returnData);
        if(params == null){
            LOG.info("AttDataGenerate quickSumParam : {}", returnData);
            this.getView().showErrorNotification(IntegrationKDString.quickSumError());
            return;
        }
        // A valid quick sum always starts exactly one job through dispatchJob.
        AttJobTaskHelper.getInstance().dispatchJob(params, this, getView());
    }

    /**
     * "一键汇总+推送"任务
     */
    private void quickSumAndPushCallBack(ClosedCallBackEvent callBackEvent) {
        Object returnData = callBackEvent.getReturnData();
        LOG.info("AttDataGenerate quickSumAndPushCallBack : {}", returnData);
        // Validation is the same as for the quick sum; only the error text and the added push flag
        // differ.
        if (!(returnData instanceof Map)) {
            return;
        }
        Map<String, Object> params = validateAndExtractReturnMap((Map<String, Object>) returnData);
        if (params == null) {
            LOG.info("AttDataGenerate quickSumAndPushParam : {}", returnData);
            this.getView().showErrorNotification(IntegrationKDString.quickSumAndPushError());
            return;
        }
        // 添加START_ATTRECORD_PUSH参数，标记为"汇总+推送"任务
        params.put("START_ATTRECORD_PUSH", Boolean.TRUE);
        AttJobTaskHelper.getInstance().dispatchJob(params, this, getView());
    }
}
