/*
 * Pushes generated attendance data of payroll attendance tasks to the payroll system. The flow
 * runs in this order: dispatch stores the selected task ids in the page cache and opens a modal
 * confirm page. Its close callback reaches closeBack, which reloads the tasks and runs pushSyn for
 * each one with the returned push type. pushSyn marks the task, hands the pending data rows to
 * PayrollReceiver, writes the per-person outcome back to details and data rows, and recounts the
 * task through countTask. showResult then opens a result page. Closing that page brings control
 * back to closeBack, which refreshes the list.
 */
package kd.wtc.wtis.business.attdata.impl;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormPlugin;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.payroll.PayrollReceiver;
import kd.wtc.wtis.business.attdata.service.IAttDataPushService;
import kd.wtc.wtis.common.constants.AttDataIntegrateConstants;
import kd.wtc.wtis.entity.AttPushAndValidResp;
import kd.wtc.wtis.enums.IntegrStatusEnum;

/**
 * 考勤数据推送至薪资
 */
public class AttDataPushServiceImpl implements IAttDataPushService {

    /**
     * Entity names of the task, its per-person detail rows and the generated data rows. The
     * withdraw and export services in this package share them.
     */
    static final String TASK = "wtis_payatttask";
    static final String DETAIL = "wtis_payatttaskdetail";
    static final String DATA = "wtis_payattdatainfo";
    /**
     * Resource project passed to ResManager for every localized message in this package.
     */
    static final String PROJECT = "wtc-wtis-business";
    /** Page cache key of the tasks waiting for the push type. */
    private static final String PUSH_TASK_IDS = "wtis_pushtaskids";
    /**
     * Statuses treated as already pushed. A WITHDRAWFAIL person still counts as pushed, so pushSyn
     * skips them and the withdraw service can select them again.
     */
    static final List<String> PUSHED = Arrays.asList(IntegrStatusEnum.SUCCESS.getCode(), IntegrStatusEnum.WITHDRAWFAIL.getCode());

    @Override
    public void dispatch(IFormPlugin plugin, DynamicObject[] tasks, List<Long> attFileBoIds) {
        // Nothing is cached and no page opens for an empty selection, so closeBack never sees this
        // action.
        if (tasks == null || tasks.length == 0) {
            return;
        }
        // The ids go to the page cache as a JSON array because the confirm page only returns the
        // push type. closeBack reads them back under the same key.
        plugin.getView().getPageCache().put(PUSH_TASK_IDS, JSON.toJSONString(idsOf(tasks)));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(AttDataIntegrateConstants.PAGE_WTIS_PUSHCONFIRM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id equals the confirm page's form id, which is how closeBack tells this
        // callback apart from the result page's.
        parameter.setCloseCallBack(new CloseCallBack(plugin, AttDataIntegrateConstants.PAGE_WTIS_PUSHCONFIRM));
        plugin.getView().showForm(parameter);
    }

    @Override
    public void closeBack(IFormPlugin plugin, ClosedCallBackEvent event) {
        IFormView view = plugin.getView();
        if (AttDataIntegrateConstants.PAGE_WTIS_PUSHCONFIRM.equals(event.getActionId())) {
            String taskIds = view.getPageCache().get(PUSH_TASK_IDS);
            // No push type returned: the dialog was cancelled.
            if (event.getReturnData() == null || taskIds == null) {
                return;
            }
            // The key is removed before pushing, so a repeated callback finds no ids and stops at
            // the null check above.
            view.getPageCache().remove(PUSH_TASK_IDS);
            DynamicObject[] tasks = new HRBaseServiceHelper(TASK)
                    .loadDynamicObjectArray(new QFilter("id", "in", JSON.parseArray(taskIds, Long.class)).toArray());
            for (DynamicObject task : tasks) {
                // pushSyn looks the task up again by its version rather than using the loaded
                // object. Each task opens its own result page or error notification.
                showResult(plugin, pushSyn(task.getString("version"), event.getReturnData().toString()));
            }
        } else if (AttDataIntegrateConstants.PUSH_TASK_CLOSE_BACK.equals(event.getActionId()) && view instanceof IListView) {
            ((IListView) view).refresh();
        }
    }

    private static void showResult(IFormPlugin plugin, AttPushAndValidResp resp) {
        // A null response means no task matched the version, and nothing is shown.
        if (resp == null) {
            return;
        }
        if (!resp.isSuccess()) {
            plugin.getView().showErrorNotification(resp.getErrMsg());
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wtis_pushresult");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The result map is serialized into the page parameter. Closing the result page raises
        // PUSH_TASK_CLOSE_BACK, which refreshes the list in closeBack.
        parameter.setCustomParam("data", SerializationUtils.toJsonString(resp.getResult()));
        parameter.setCloseCallBack(new CloseCallBack(plugin, AttDataIntegrateConstants.PUSH_TASK_CLOSE_BACK));
        plugin.getView().showForm(parameter);
    }

    /**
     * Pushes the successful generation data of the task with this version that is not pushed yet.
     * Push type "2" pushes only when every person of the task succeeded in generation. Null when no such task.
     */
    public AttPushAndValidResp pushSyn(String version, String pushType) {
        // Start time for inconsumetime, which therefore includes the payroll call.
        long start = System.currentTimeMillis();
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper(TASK);
        DynamicObject task = taskHelper.loadDynamicObject(new QFilter("version", "=", version));
        if (task == null) {
            return null;
        }
        // Any failed or not-run person blocks push type "2". For example, 1 failed plus 0 not run
        // gives 1 > 0, so a failure is returned before anything is written.
        if ("2".equals(pushType) && task.getInt("failedattperson") + task.getInt("notrunattperson") > 0) {
            return failure(ResManager.loadKDString("任务存在生成失败或未执行的人员，不能按全部成功方式推送。", "AttDataPushServiceImpl_0", PROJECT));
        }
        HRBaseServiceHelper detailHelper = new HRBaseServiceHelper(DETAIL);
        List<DynamicObject> details = new ArrayList<>();
        Map<Long, DynamicObject> detailById = new HashMap<>(16);
        // Only details with generstatus GENSTATU_ONE whose integrstatus is not in PUSHED are
        // pending. detailById later maps each data row back to its person's attfileboid.
        for (DynamicObject detail : detailHelper.loadDynamicObjectArray(new QFilter[]{
                new QFilter("taskid", "=", task.getLong("id")), new QFilter("generstatus", "=", AttDataIntegrateConstants.GENSTATU_ONE)})) {
            if (!PUSHED.contains(detail.getString("integrstatus"))) {
                details.add(detail);
                detailById.put(detail.getLong("id"), detail);
            }
        }
        HRBaseServiceHelper dataHelper = new HRBaseServiceHelper(DATA);
        // The data query is skipped when no detail is pending, which avoids an empty "in" list.
        DynamicObject[] dataRows = details.isEmpty() ? new DynamicObject[0] : dataHelper.loadDynamicObjectArray(new QFilter[]{
                new QFilter("taskdetail", "in", new ArrayList<>(detailById.keySet())), new QFilter("generstatus", "=", AttDataIntegrateConstants.GENSTATU_ONE)});
        // Neither the task nor any row is changed when nothing is pending.
        if (dataRows.length == 0) {
            return failure(ResManager.loadKDString("没有生成成功且未推送的数据，无法推送。", "AttDataPushServiceImpl_1", PROJECT));
        }
        // The task is saved with business status "B" before the payroll call. After the outcome is
        // written it is saved again with "C".
        task.set(AttDataIntegrateConstants.INTEGRATEBUSSTATUS, "B");
        taskHelper.updateOne(task);

        // refusals maps attfileboid to a refusal code. A person missing from the map was accepted.
        Map<Long, String> refusals = PayrollReceiver.receive(version, toPayrollRows(dataRows, detailById));
        for (DynamicObject row : dataRows) {
            // The refusal code is looked up through the row's detail. It becomes abnreason, which
            // stays null for accepted rows.
            String code = refusals.get(detailById.get(row.getLong("taskdetail")).getLong("attfileboid"));
            row.set("integrstatus", code == null ? IntegrStatusEnum.SUCCESS.getCode() : IntegrStatusEnum.FAIL.getCode());
            row.set("abnreason", code);
        }
        int success = 0;
        // Every pending detail is marked, including one that had no data rows. For 5 pending
        // details with 2 refused persons, success is 3 and errorAttfileBidSize is 5 - 3 = 2.
        for (DynamicObject detail : details) {
            boolean refused = refusals.containsKey(detail.getLong("attfileboid"));
            detail.set("integrstatus", refused ? IntegrStatusEnum.FAIL.getCode() : IntegrStatusEnum.SUCCESS.getCode());
            success += refused ? 0 : 1;
        }
        dataHelper.update(dataRows);
        detailHelper.update(details.toArray(new DynamicObject[0]));

        // countTask reads the details from storage, so it must run after the updates above, or it
        // would count the old statuses.
        countTask(task);
        task.set(AttDataIntegrateConstants.INTEGRATEBUSSTATUS, "C");
        // Elapsed milliseconds of the whole push, including the payroll call.
        task.set("inconsumetime", System.currentTimeMillis() - start);
        taskHelper.updateOne(task);

        Map<String, Object> result = new HashMap<>(4);
        // Counts are per person (detail), not per data row.
        result.put("successAttfileBidSize", success);
        result.put("errorAttfileBidSize", details.size() - success);
        result.put("version", version);
        AttPushAndValidResp resp = new AttPushAndValidResp();
        resp.setSuccess(true);
        resp.setResult(result);
        return resp;
    }

    static List<Long> idsOf(DynamicObject[] rows) {
        // Ids in array order, as a list sized to the array.
        List<Long> ids = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * Failure responses carry only a localized message and no result map.
     */
    private static AttPushAndValidResp failure(String errMsg) {
        AttPushAndValidResp resp = new AttPushAndValidResp();
        resp.setSuccess(false);
        resp.setErrMsg(errMsg);
        return resp;
    }

    /**
     * The rows in the payroll system's shape: attfileboid, attitem, owndate, value.
     */
    private static List<DynamicObject> toPayrollRows(DynamicObject[] dataRows, Map<Long, DynamicObject> detailById) {
        // A fresh type is registered on each call. It holds only the four fields the payroll
        // receiver gets.
        DynamicObjectType type = new DynamicObjectType("payroll_attdata");
        type.registerProperty("attfileboid", Long.class, 0L, false);
        type.registerProperty("attitem", Long.class, 0L, false);
        type.registerProperty("owndate", Date.class, null, false);
        type.registerProperty("value", BigDecimal.class, null, false);
        List<DynamicObject> rows = new ArrayList<>(dataRows.length);
        for (DynamicObject data : dataRows) {
            DynamicObject row = new DynamicObject(type);
            // The person comes from the detail, because data rows reference their detail and not
            // the person's business id.
            row.set("attfileboid", detailById.get(data.getLong("taskdetail")).getLong("attfileboid"));
            row.set("attitem", data.getLong("attitem"));
            row.set("owndate", data.getDate("owndate"));
            row.set("value", data.getBigDecimal("value"));
            rows.add(row);
        }
        return rows;
    }

    /**
     * Recounts the task's push figures from its detail rows.
     */
    static void countTask(DynamicObject task) {
        // Counts every detail of the task, not only those touched by the last push or withdrawal,
        // so the figures always reflect the stored state.
        int success = 0;
        int fail = 0;
        int withdrawn = 0;
        int notPushed = 0;
        for (DynamicObject detail : new HRBaseServiceHelper(DETAIL).loadDynamicObjectArray(
                new QFilter("taskid", "=", task.getLong("id")).toArray())) {
            String status = detail.getString("integrstatus");
            // The branches are checked in order and each detail counts at most once. A detail
            // matching none of them, such as a failed generation without a push status, is not
            // counted.
            if (PUSHED.contains(status)) {
                success++;
            } else if (IntegrStatusEnum.FAIL.getCode().equals(status)) {
                fail++;
            } else if (IntegrStatusEnum.WITHDRAWN.getCode().equals(status)) {
                withdrawn++;
            } else if (AttDataIntegrateConstants.GENSTATU_ONE.equals(detail.getString("generstatus")) && (status == null || status.isEmpty() || IntegrStatusEnum.NON.getCode().equals(status))) {
                notPushed++;
            }
        }
        task.set("insuccessnum", success);
        task.set("infailnum", fail);
        // inexnum is success plus fail. For statuses SUCCESS, WITHDRAWFAIL, FAIL, WITHDRAWN and a
        // generated NON, the counts are 2 success, 1 fail, 3 executed, 1 withdrawn and 1 not
        // pushed.
        task.set("inexnum", success + fail);
        task.set("inwithdrawnum", withdrawn);
        task.set("notinexnum", notPushed);
    }
}
