/*
 * Withdraws pushed attendance data from the payroll system after the user confirms. dispatch packs
 * the task ids and optional person ids into a request map and shows a Yes/No confirm box.
 * ConfirmAnswer forwards a Yes answer into closeBack as a ClosedCallBackEvent that carries the
 * request. withdraw then asks PayrollReceiver to withdraw each task's pushed persons. It records
 * the outcome on the details and their data rows, recounts the task through
 * AttDataPushServiceImpl.countTask and reports the totals.
 */
package kd.wtc.wtis.business.attdata.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormPlugin;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.payroll.PayrollReceiver;
import kd.wtc.wtis.business.attdata.service.IAttDataPushService;
import kd.wtc.wtis.enums.IntegrStatusEnum;
import kd.wtc.wtis.enums.WithDrawResultEnum;

/**
 * 撤回已推送至薪资的考勤数据
 */
public class AttDataWithDrawServiceImpl implements IAttDataPushService {

    /**
     * Callback id of the confirm box. It reaches closeBack as the action id.
     */
    private static final String CONFIRM = "wtis_withdrawconfirm";

    /**
     * Asks for confirmation on the plug-in's view; a Yes answer reaches closeBack with action id "wtis_withdrawconfirm".
     */
    @Override
    public void dispatch(IFormPlugin plugin, DynamicObject[] tasks, List<Long> attFileBoIds) {
        if (tasks == null || tasks.length == 0) {
            return;
        }
        // The request travels through the confirm listener instead of the page cache, so it stays
        // tied to this one confirm box.
        Map<String, Object> request = new HashMap<>(4);
        request.put("taskIds", AttDataPushServiceImpl.idsOf(tasks));
        request.put("attFileBoIds", attFileBoIds);
        plugin.getView().showConfirm(ResManager.loadKDString("撤回后薪资将不再使用这些考勤数据，确定撤回吗？", "AttDataWithDrawServiceImpl_0",
                AttDataPushServiceImpl.PROJECT), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                new ConfirmCallBackListener(CONFIRM, new ConfirmAnswer(plugin, this, request)));
    }

    @Override
    public void closeBack(IFormPlugin plugin, ClosedCallBackEvent event) {
        // Only the forwarded confirmation is handled. Its return data must be the request map
        // built in dispatch.
        if (!CONFIRM.equals(event.getActionId()) || !(event.getReturnData() instanceof Map)) {
            return;
        }
        Map<?, ?> request = (Map<?, ?>) event.getReturnData();
        // The lists are passed on untyped. A null attFileBoIds entry means every pushed person of
        // each task is withdrawn.
        withdraw(plugin.getView(), (List<?>) request.get("taskIds"), (List<?>) request.get("attFileBoIds"));
    }

    /**
     * Withdraws the pushed persons of the tasks (only the given persons when attFileBoIds is not null).
     */
    private static void withdraw(IFormView view, List<?> taskIds, List<?> attFileBoIds) {
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper(AttDataPushServiceImpl.TASK);
        HRBaseServiceHelper detailHelper = new HRBaseServiceHelper(AttDataPushServiceImpl.DETAIL);
        HRBaseServiceHelper dataHelper = new HRBaseServiceHelper(AttDataPushServiceImpl.DATA);
        int withdrawn = 0;
        int refused = 0;
        // The success and refusal totals accumulate over all tasks and drive the single message at
        // the end.
        for (DynamicObject task : taskHelper.loadDynamicObjectArray(new QFilter("id", "in", taskIds).toArray())) {
            QFilter filter = new QFilter("taskid", "=", task.getLong("id"));
            // Only persons in PUSHED are candidates, which includes earlier WITHDRAWFAIL persons,
            // so a refused withdrawal can be retried.
            filter.and(new QFilter("integrstatus", "in", AttDataPushServiceImpl.PUSHED));
            if (attFileBoIds != null) {
                filter.and(new QFilter("attfileboid", "in", attFileBoIds));
            }
            DynamicObject[] details = detailHelper.loadDynamicObjectArray(filter.toArray());
            // Tasks without candidates are neither called on payroll nor recounted or saved.
            if (details.length == 0) {
                continue;
            }
            List<Long> persons = new ArrayList<>(details.length);
            List<Long> detailIds = new ArrayList<>(details.length);
            for (DynamicObject detail : details) {
                persons.add(detail.getLong("attfileboid"));
                detailIds.add(detail.getLong("id"));
            }
            // refusals maps attfileboid to a refusal code. A missing person counts as withdrawn.
            Map<Long, String> refusals = PayrollReceiver.withdraw(task.getString("version"), persons);
            Map<Long, String> statusByDetail = new HashMap<>(16);
            for (DynamicObject detail : details) {
                String code = refusals.get(detail.getLong("attfileboid"));
                // A refusal leaves the person as WITHDRAWFAIL, which still counts as pushed in
                // countTask. The code is kept in withdrawexinfo, which is null on success.
                String status = code == null ? IntegrStatusEnum.WITHDRAWN.getCode() : IntegrStatusEnum.WITHDRAWFAIL.getCode();
                detail.set("integrstatus", status);
                detail.set("withdrawresult", code == null ? WithDrawResultEnum.SUCCESS.getCode() : WithDrawResultEnum.FAIL.getCode());
                detail.set("withdrawexinfo", code);
                statusByDetail.put(detail.getLong("id"), status);
                withdrawn += code == null ? 1 : 0;
                refused += code == null ? 0 : 1;
            }
            // Data rows take their detail's new status through statusByDetail, keyed by detail id.
            DynamicObject[] dataRows = dataHelper.loadDynamicObjectArray(new QFilter("taskdetail", "in", detailIds).toArray());
            for (DynamicObject row : dataRows) {
                row.set("integrstatus", statusByDetail.get(row.getLong("taskdetail")));
            }
            // The details are saved before countTask, because it reloads them from storage to
            // recount the task.
            detailHelper.update(details);
            dataHelper.update(dataRows);
            AttDataPushServiceImpl.countTask(task);
            taskHelper.updateOne(task);
        }
        // Zero on both counts means no task had any pushed candidate.
        if (withdrawn + refused == 0) {
            view.showTipNotification(ResManager.loadKDString("没有可撤回的已推送数据。", "AttDataWithDrawServiceImpl_1",
                    AttDataPushServiceImpl.PROJECT));
            return;
        }
        String message = ResManager.loadKDString("撤回完成：成功{0}人，失败{1}人。", "AttDataWithDrawServiceImpl_2",
                AttDataPushServiceImpl.PROJECT, withdrawn, refused);
        // A single refusal turns the message into a tip instead of a success notification. The
        // text gives both counts, for example 4 succeeded and 1 failed.
        if (refused == 0) {
            view.showSuccessNotification(message);
        } else {
            view.showTipNotification(message);
        }
        if (view instanceof IListView) {
            ((IListView) view).refresh();
        }
    }

    /**
     * Receives the answer of the confirm box and hands a Yes to the service's closeBack.
     */
    private static final class ConfirmAnswer extends AbstractFormPlugin {
        /**
         * The view owner whose service receives the answer, and the request to replay to it.
         */
        private final IFormPlugin owner;
        private final IAttDataPushService service;
        private final Map<String, Object> request;

        ConfirmAnswer(IFormPlugin owner, IAttDataPushService service, Map<String, Object> request) {
            this.owner = owner;
            this.service = service;
            this.request = request;
        }

        @Override
        public void confirmCallBack(MessageBoxClosedEvent event) {
            // Any answer other than Yes drops the request without a message.
            if (MessageBoxResult.Yes == event.getResult()) {
                // The event's action id is the callback id, CONFIRM, which is what closeBack
                // checks.
                service.closeBack(owner, new ClosedCallBackEvent(owner.getView(), event.getCallBackId(), request));
            }
        }
    }
}
