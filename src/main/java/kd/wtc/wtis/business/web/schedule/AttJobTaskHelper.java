/*
 * Starts generation tasks of category wtis_payatt, reruns chosen people of an existing task, and
 * turns a finished task's counts into a notification. recalculation collects the attendance file
 * boids of matching details and maps each one to its newest file id. When the filter allows it, it
 * also adds people whom the task's subtasks cover but who have no detail. It then strips
 * superseded file ids from the subtasks and reruns the task with the newest file ids. showFormMsg
 * reads the taskinfo entry of a close-back return map.
 */
package kd.wtc.wtis.business.web.schedule;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormPlugin;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.helper.WTCTaskInstanceHelper;
import kd.wtc.wtbs.business.task.base.WTCDistributeTaskHelper;
import kd.wtc.wtbs.business.task.common.WTCSubTaskEntity;
import kd.wtc.wtbs.business.task.repository.std.WTCCalTaskRepository;

/**
 * 考勤数据生成任务的发起、重新生成与结果提示
 */
public final class AttJobTaskHelper {
    private static final String CATEGORY = "wtis_payatt";
    private static final AttJobTaskHelper INSTANCE = new AttJobTaskHelper();
    /**
     * Process-wide counter that supplies the four-digit suffix of version numbers.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    private AttJobTaskHelper() {
    }

    public static AttJobTaskHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 新的任务版本号：WTIS + 时间 + 序号，进程内唯一。
     */
    public static String getTaskVersion() {
        // The format is "WTIS" followed by a yyyyMMddHHmmss time and a zero-padded counter, such
        // as "0002" on the second call, so two calls within the same second still differ.
        return "WTIS" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
                + String.format("%04d", SEQ.incrementAndGet());
    }

    /**
     * 新建一个生成任务并执行，结束时回调插件的 taskcloseback。
     */
    public void dispatchJob(Map<String, Object> params, IFormPlugin plugin, IFormView view) {
        // Passing null as the task id starts a new task, whereas recalculation passes an existing
        // one.
        WTCDistributeTaskHelper.runTask(CATEGORY, null, params, view, plugin);
    }

    /**
     * 对任务中符合条件的明细人员重新生成。任务中没有明细的人员（未执行或已回滚）视为生成失败的明细参与匹配。
     */
    public void recalculation(Long taskId, IFormView view, IFormPlugin plugin, QFilter filter) {
        HRBaseServiceHelper detailHelper = new HRBaseServiceHelper("wtis_payatttaskdetail");
        HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("wtp_attfile");
        QFilter byTask = new QFilter("taskid", "=", taskId);
        Set<Long> boIds = new HashSet<>();
        // These are the boids of people whose details in this task match the caller's filter.
        for (DynamicObject detail : detailHelper.query("attfileboid", new QFilter[]{byTask, filter})) {
            boIds.add(detail.getLong("attfileboid_id"));
        }
        // 每个人员取最新的考勤档案
        Map<Long, Long> fileByBoId = new HashMap<>(16);
        for (DynamicObject file : fileHelper.query("id,boid", new QFilter[]{new QFilter("boid", "in", boIds)})) {
            // Math::max keeps the largest file id among files that share a boid; for example,
            // files 100 and 130 of boid 5 leave 130.
            fileByBoId.merge(file.getLong("boid"), file.getLong("id"), Math::max);
        }
        // An empty detail set to this task with generation status "0" is tested against the
        // filter. People who have no detail are added only when the filter would accept a failed
        // detail, or when there is no filter.
        DynamicObject probe = detailHelper.generateEmptyDynamicObject();
        probe.set("taskid", taskId);
        probe.set("generstatus", "0");
        if (filter == null || filter.match(probe)) {
            addPersonsWithoutDetail(taskId, detailHelper, fileHelper, fileByBoId);
        }
        // When there is nobody to rerun, the method returns before it touches the subtasks or
        // starts the task.
        if (fileByBoId.isEmpty()) {
            return;
        }
        // 人员已更换考勤档案时，旧分片不再计入其旧档案
        List<Long> oldFileIds = new ArrayList<>();
        // Files that carry one of these boids but are not the newest id count as old files.
        for (DynamicObject file : fileHelper.query("id", new QFilter[]{new QFilter("boid", "in", fileByBoId.keySet()),
                new QFilter("id", "not in", fileByBoId.values())})) {
            oldFileIds.add(file.getLong("id"));
        }
        WTCCalTaskRepository repository = WTCTaskInstanceHelper.getRepository(CATEGORY);
        // Every subtask of the task drops the old file ids from its file, success and fail lists
        // and is saved before the rerun starts.
        for (WTCSubTaskEntity sub : repository.batchLoadSubTaskByTaskId(taskId, null)) {
            sub.getFileIds().removeAll(oldFileIds);
            sub.getSuccessIds().removeAll(oldFileIds);
            sub.getFailIds().removeAll(oldFileIds);
            repository.saveSubTask(sub);
        }
        Map<String, Object> params = new HashMap<>(4);
        // personentity carries the newest file id of each person.
        params.put("personentity", new ArrayList<>(fileByBoId.values()));
        WTCDistributeTaskHelper.runTask(CATEGORY, taskId, params, view, plugin);
    }

    private void addPersonsWithoutDetail(Long taskId, HRBaseServiceHelper detailHelper, HRBaseServiceHelper fileHelper,
            Map<Long, Long> fileByBoId) {
        // Boids that already have a detail are collected first. File ids from all subtasks are
        // then loaded, and only files whose boid has no detail are merged in, using the same max
        // rule.
        Set<Long> done = new HashSet<>();
        for (DynamicObject detail : detailHelper.query("attfileboid", new QFilter[]{new QFilter("taskid", "=", taskId)})) {
            done.add(detail.getLong("attfileboid_id"));
        }
        Set<Long> fileIds = new HashSet<>();
        for (WTCSubTaskEntity sub : WTCTaskInstanceHelper.getRepository(CATEGORY).batchLoadSubTaskByTaskId(taskId, null)) {
            fileIds.addAll(sub.getFileIds());
        }
        for (DynamicObject file : fileHelper.query("id,boid", new QFilter[]{new QFilter("id", "in", fileIds)})) {
            if (!done.contains(file.getLong("boid"))) {
                fileByBoId.merge(file.getLong("boid"), file.getLong("id"), Math::max);
            }
        }
    }

    /**
     * 任务结束后按任务结果提示：全部成功为成功提示，否则为提醒。
     */
    public static void showFormMsg(Object returnData, IFormView view) {
        // The method returns silently unless the return data is a map with a taskinfo entry. That
        // entry is JSON for TaskInfo, whose data is JSON holding successCount, failCount and
        // nCount; getIntValue reads a missing key as 0.
        if (!(returnData instanceof Map) || ((Map<?, ?>) returnData).get("taskinfo") == null) {
            return;
        }
        TaskInfo taskInfo = SerializationUtils.fromJsonString(((Map<?, ?>) returnData).get("taskinfo").toString(), TaskInfo.class);
        if (taskInfo == null || taskInfo.getData() == null) {
            return;
        }
        JSONObject data = JSONObject.parseObject(taskInfo.getData());
        int success = data.getIntValue("successCount");
        int fail = data.getIntValue("failCount");
        int notRun = data.getIntValue("nCount");
        String msg = ResManager.loadKDString("数据生成完成：成功{0}人，失败{1}人，未执行{2}人。", "AttJobTaskHelper_0",
                "wtc-wtis-business", String.valueOf(success), String.valueOf(fail), String.valueOf(notRun));
        // A success notice appears only when both fail and not-run are 0; for example, 10/0/0
        // gives a success notice and 10/1/0 gives a tip.
        if (fail + notRun == 0) {
            view.showSuccessNotification(msg);
        } else {
            view.showTipNotification(msg);
        }
    }
}
