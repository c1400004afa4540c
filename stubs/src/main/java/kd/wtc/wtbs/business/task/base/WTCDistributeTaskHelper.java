// Stand-in of the attendance task framework's dispatcher: runs a category's task synchronously in memory,
// calling its worker shard by shard and its life-cycle callback in the framework's order.
package kd.wtc.wtbs.business.task.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormPlugin;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.host.Tables;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.wtc.wtbs.business.helper.WTCTaskInstanceHelper;
import kd.wtc.wtbs.business.helper.WTCTaskServiceHelper;
import kd.wtc.wtbs.business.task.common.WTCSubTaskEntity;
import kd.wtc.wtbs.business.task.common.WTCTaskStatus;
import kd.wtc.wtbs.business.task.repository.std.WTCCalTaskRepository;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;

public class WTCDistributeTaskHelper {

    private static final Log LOG = LogFactory.getLog(WTCDistributeTaskHelper.class);

    private static boolean hold;
    // paused tasks by task id, in start order
    private static final Map<Long, Run> HELD = new LinkedHashMap<>();

    // One task run: what it needs to go on after a pause.
    private static final class Run {
        WTCCalTaskRepository repository;
        MainTaskLifeCycleCallBack callBack;
        WTCTaskWorker worker;
        long taskId;
        Map<String, Object> params;
        IFormView view;
        IFormPlugin plugin;
        List<Long> subTaskIds = new ArrayList<>();
        int next;
        int errors;
        List<String> reports = new ArrayList<>();
    }

    // Runs (bizTaskId null: creates) a task of the category to its end, or to its pause while tasks are held.
    public static Long runTask(String taskType, Long bizTaskId, Map<String, Object> params, IFormView view,
            IFormPlugin plugin) {
        Run run = new Run();
        run.repository = WTCTaskInstanceHelper.getRepository(taskType);
        run.callBack = (MainTaskLifeCycleCallBack) bean(run.repository.getSetting("callback"));
        run.worker = (WTCTaskWorker) bean(run.repository.getSetting("worker"));
        run.params = params;
        run.view = view;
        run.plugin = plugin;
        MainTaskLifeCycleCallBack.reqParamsHolder.set(params);
        try {
            DynamicObject task = bizTaskId == null ? createTask(run) : run.repository.loadTaskRow(bizTaskId);
            run.taskId = task.getLong("id");
            List<Long> ids = run.worker.getShardIds(task, params);
            if (bizTaskId != null) {
                removeFromOldSubTasks(run, ids);
            }
            createSubTasks(run, ids);
            run.repository.markStart(run.taskId);
            run.callBack.onMainTaskBootSuccess(new MainTask(run.taskId, taskType));
            if (!run.subTaskIds.isEmpty()) {
                runShard(run);
            }
            if (hold) {
                HELD.put(run.taskId, run);
            } else {
                finish(run);
            }
        } finally {
            MainTaskLifeCycleCallBack.reqParamsHolder.remove();
        }
        return run.taskId;
    }

    // Runs each params map as a task of its own, without a plug-in callback.
    @SuppressWarnings("unchecked")
    public static void batchRunTaskBackground(IFormView view, String taskType, Collection<Object> params) {
        for (Object one : params) {
            runTask(taskType, null, (Map<String, Object>) one, view, null);
        }
    }

    // A task not ended is stopped: the callback accepts the stop and the task ends TERMINATED at once.
    public static void terminateTask(Long taskId, String taskType) {
        WTCCalTaskRepository repository = WTCTaskInstanceHelper.getRepository(taskType);
        DynamicObject task = repository.loadTaskRow(taskId);
        if (task == null || WTCTaskStatus.from(task.getString(repository.countField("status"))).isEnd()) {
            return;
        }
        Run run = HELD.remove(taskId);
        if (run == null) {
            run = new Run();
            run.repository = repository;
            run.callBack = (MainTaskLifeCycleCallBack) bean(repository.getSetting("callback"));
            run.taskId = taskId;
        }
        MainTaskLifeCycleCallBack.reqParamsHolder.set(run.params);
        try {
            run.callBack.onAcceptTerminating(taskId, repository.getCategory());
            for (WTCSubTaskEntity sub : repository.batchLoadSubTaskByTaskId(taskId, null)) {
                if (WTCTaskStatus.WAITING.getCode().equals(sub.getStatus())) {
                    sub.setStatus(WTCTaskStatus.TERMINATED.getCode());
                    repository.saveSubTask(sub);
                }
            }
            end(run, WTCTaskStatus.TERMINATED);
        } finally {
            MainTaskLifeCycleCallBack.reqParamsHolder.remove();
        }
    }

    // While on, a task runs its boot and first shard, then pauses RUNNING.
    public static void holdTasks(boolean on) {
        hold = on;
    }

    // Runs the paused tasks to their end (tasks whose row is gone are dropped).
    public static void runHeldTasks() {
        List<Run> runs = new ArrayList<>(HELD.values());
        HELD.clear();
        for (Run run : runs) {
            if (run.repository.loadTaskRow(run.taskId) == null) {
                continue;
            }
            MainTaskLifeCycleCallBack.reqParamsHolder.set(run.params);
            try {
                finish(run);
            } finally {
                MainTaskLifeCycleCallBack.reqParamsHolder.remove();
            }
        }
    }

    private static DynamicObject createTask(Run run) {
        DynamicObject task = Tables.newRow(run.repository.getTaskEntity());
        run.worker.initTask(task, run.params);
        task.set(run.repository.countField("status"), WTCTaskStatus.WAITING.getCode());
        Date now = new Date();
        for (String field : new String[]{"createtime", "modifytime"}) {
            if (task.getDynamicObjectType().getProperty(field) != null && task.get(field) == null) {
                task.set(field, now);
            }
        }
        Object id = Tables.save(task);
        return run.repository.loadTaskRow((Long) id);
    }

    // A rerun takes its ids out of the task's earlier sub-tasks.
    private static void removeFromOldSubTasks(Run run, List<Long> ids) {
        for (WTCSubTaskEntity sub : run.repository.batchLoadSubTaskByTaskId(run.taskId, null)) {
            sub.getFileIds().removeAll(ids);
            sub.getSuccessIds().removeAll(ids);
            sub.getFailIds().removeAll(ids);
            run.repository.saveSubTask(sub);
        }
    }

    private static void createSubTasks(Run run, List<Long> ids) {
        int size = run.repository.getShardSize();
        for (int from = 0; from < ids.size(); from += size) {
            WTCSubTaskEntity sub = new WTCSubTaskEntity();
            sub.setTaskId(run.taskId);
            sub.setStatus(WTCTaskStatus.WAITING.getCode());
            sub.setFileIds(new ArrayList<>(ids.subList(from, Math.min(ids.size(), from + size))));
            run.subTaskIds.add(run.repository.saveSubTask(sub));
        }
    }

    private static void finish(Run run) {
        while (run.next < run.subTaskIds.size()) {
            runShard(run);
        }
        boolean allError = !run.subTaskIds.isEmpty() && run.errors == run.subTaskIds.size();
        end(run, allError ? WTCTaskStatus.ALL_ERROR : WTCTaskStatus.ALL_FINISHED);
    }

    private static void runShard(Run run) {
        long subTaskId = run.subTaskIds.get(run.next++);
        String category = run.repository.getCategory();
        WTCSubTaskEntity sub = run.repository.loadSubTask(subTaskId);
        sub.setStatus(WTCTaskStatus.RUNNING.getCode());
        run.repository.saveSubTask(sub);
        try {
            DynamicObject task = run.repository.loadTaskRow(run.taskId);
            List<Long> succeeded = run.worker.runShard(task, subTaskId, new ArrayList<>(sub.getFileIds()), run.params);
            sub = run.repository.loadSubTask(subTaskId);
            List<Long> success = new ArrayList<>();
            List<Long> fail = new ArrayList<>();
            for (Long id : sub.getFileIds()) {
                (succeeded != null && succeeded.contains(id) ? success : fail).add(id);
            }
            sub.setSuccessIds(success);
            sub.setFailIds(fail);
            sub.setStatus(WTCTaskStatus.ALL_FINISHED.getCode());
            run.repository.saveSubTask(sub);
            run.reports.add(report(subTaskId, success.size(), fail.size(), null));
        } catch (RuntimeException e) {
            LOG.error("task " + run.taskId + " shard " + subTaskId + " failed", e);
            run.errors++;
            WTCTaskServiceHelper.updateStateOnShardingTaskBeJudgedError(run.taskId, subTaskId, category);
            run.reports.add(report(subTaskId, 0, sub.getFileIds().size(), String.valueOf(e.getMessage())));
            run.callBack.onShardingTaskBeJudgedError(run.taskId, subTaskId);
        }
        run.callBack.onMeasureOneTimeEnd(run.taskId, run.next * 100 / run.subTaskIds.size());
    }

    // The callback's end map goes to the plug-in as "taskcloseback" with the TaskInfo JSON.
    private static void end(Run run, WTCTaskStatus status) {
        Map<String, Object> data = run.callBack.onMainTaskEnd(run.taskId, run.repository.getCategory(), status,
                run.reports);
        run.repository.markEnd(run.taskId);
        if (run.plugin != null) {
            TaskInfo info = new TaskInfo();
            info.setId(run.taskId);
            info.setData(JSON.toJSONString(data));
            info.setTaskEnd(true);
            info.setStatus(status.getCode());
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("taskinfo", JSON.toJSONString(info));
            run.plugin.closedCallBack(new ClosedCallBackEvent(run.view, "taskcloseback", returnData));
        }
    }

    private static String report(long subTaskId, int success, int fail, String error) {
        JSONObject report = new JSONObject();
        report.put("subTaskId", subTaskId);
        report.put("success", success);
        report.put("fail", fail);
        report.put("error", error);
        return report.toJSONString();
    }

    private static Object bean(String className) {
        try {
            return WTCAppContextHelper.getBean(Class.forName(className));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("task class missing: " + className, e);
        }
    }
}
