/*
 * Lifecycle callbacks that the task framework calls for pay-attendance integration main tasks: at
 * boot, on a failed shard, after each measuring pass, on a termination request, and at the end.
 * Most hooks move the task to a new state through WTCTaskStateTransfer or recount its statistics
 * from its sub-tasks. At the end, runs that were terminated or ended all-error have their
 * generated data rolled back. The wtis_payatttask row is then read into a result map and its
 * statuses are written back. A synchronous push of the integrated records is added only when the
 * request parameters ask for it and the run fully finished.
 */
package kd.wtc.wtis.fromplugin.web.integration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.caltask.common.WTCCalTaskEntity;
import kd.wtc.wtbs.business.helper.WTCTaskInstanceHelper;
import kd.wtc.wtbs.business.helper.WTCTaskServiceHelper;
import kd.wtc.wtbs.business.task.base.MainTask;
import kd.wtc.wtbs.business.task.base.MainTaskLifeCycleCallBack;
import kd.wtc.wtbs.business.task.common.WTCSubTaskEntity;
import kd.wtc.wtbs.business.task.common.WTCTaskBusinessStatusEnum;
import kd.wtc.wtbs.business.task.common.WTCTaskDetailStatus;
import kd.wtc.wtbs.business.task.common.WTCTaskStateTransfer;
import kd.wtc.wtbs.business.task.common.WTCTaskStatus;
import kd.wtc.wtbs.business.task.enums.TaskCategoryEnum;
import kd.wtc.wtbs.business.task.repository.std.WTCCalTaskRepository;
import kd.wtc.wtis.business.attdata.impl.AttDataPushServiceImpl;
import kd.wtc.wtis.business.web.attdataintegrate.AttDataGenerateHelper;
import kd.wtc.wtis.common.constants.AttDataIntegrateConstants;
import kd.wtc.wtis.entity.AttPushAndValidResp;

public class AttDataTaskStatusCallBack implements MainTaskLifeCycleCallBack {

    private static final Log LOG = LogFactory.getLog(AttDataTaskStatusCallBack.class);

    @Override
    public void onMainTaskBootSuccess(MainTask mainTask) {
        WTCTaskStateTransfer.transferToSpecialState(mainTask.getBizTaskId(), WTCTaskStatus.RUNNING, mainTask.getCategory());
    }

    @Override
    public Map<String, Object> onMainTaskEnd(Long bizTaskId, String category, WTCTaskStatus wtcTaskStatus,List<String> shardingReportDataList) {
        // Records the reported final status before any rollback, result building or push.
        WTCTaskStateTransfer.transferToSpecialState(bizTaskId, wtcTaskStatus, category);

        // Only terminating, terminated and all-error runs lose their generated data; finished and
        // partly failed runs keep it.
        if (WTCTaskStatus.TERMINATING == wtcTaskStatus || WTCTaskStatus.TERMINATED == wtcTaskStatus || WTCTaskStatus.ALL_ERROR == wtcTaskStatus) {
            AttDataGenerateHelper.rollBackDataByNumber(bizTaskId);
        }
        // packageDealRes loads the wtis_payatttask row keyed by bizTaskId and also saves status
        // changes to that row, so the returned map reflects the stored counters.
        HashMap<String, Object> result = packageDealRes(bizTaskId, bizTaskId , category);

        // Parameters come from the interface's reqParamsHolder; when none were supplied the push
        // branch is skipped entirely.
        Map<String, Object> requestParam = MainTaskLifeCycleCallBack.reqParamsHolder.get();
        if(requestParam != null && WTCTaskStatus.ALL_FINISHED == wtcTaskStatus){
            // A missing START_ATTRECORD_PUSH flag counts as false, and the push happens only after
            // an ALL_FINISHED run.
            Boolean startAttRecordPush = (Boolean) requestParam.get("START_ATTRECORD_PUSH");
            if(startAttRecordPush != null && startAttRecordPush){
                //集成完成后推送集成明细数据记录
                Optional<AttPushAndValidResp> dispatchTaskRespOptional = dispatchAttPushTask(requestParam, bizTaskId);

                // The flag is set to TRUE even when the push returned nothing, so TASK_PUSH_RESULT
                // is present only when a response exists.
                result.put("START_ATTRECORD_PUSH",Boolean.TRUE);
                dispatchTaskRespOptional.ifPresent(taskResp -> result.put("TASK_PUSH_RESULT", taskResp));
            }
        }
        return result;
    }

    /**
     * Builds the end-of-task result from the counters stored on the task row. It then sets
     * allinexnum to the success count, sets the generation status to the task service's
     * business-status sign and, unless the task was pushed, the integration status to NOTEXECUTE,
     * and saves the row with updateOne. Example: 8 succeeded, 2 failed and 1 not run gives
     * successCount 8, failCount 2, nCount 1 and allinexnum 8. The row is loaded by mainTaskId,
     * while the status lookup uses bizTaskId and category.
     */
    public HashMap<String, Object> packageDealRes(Long mainTaskId, Long bizTaskId, String category) {
        HashMap<String, Object> result = new HashMap<>(16);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtis_payatttask");
        DynamicObject mainTaskData = helper.loadSingle(mainTaskId);

        int successNum = mainTaskData.getInt("succeedattperson");
        int failNum = mainTaskData.getInt("failedattperson");
        int noExecuteNum = mainTaskData.getInt("notrunattperson");
        // numberCount is fixed at 1 because exactly one version value is reported in numberList.
        result.put("numberCount", 1);
        result.put("numberList", mainTaskData.get("version"));
        result.put("taskid", mainTaskData.get("id"));
        result.put("attgenerateruleId", mainTaskData.get("integrationrule.id"));
        result.put("successCount", successNum);
        result.put("failCount", failNum);
        result.put("nCount", noExecuteNum);
        mainTaskData.set("allinexnum", successNum);

        WTCTaskBusinessStatusEnum wtcTaskBusinessStatusEnum = WTCTaskServiceHelper.getWTCTaskBusinessStatusEnumByTaskId(category, bizTaskId);

        mainTaskData.set(AttDataIntegrateConstants.GENSTATUS, wtcTaskBusinessStatusEnum.getSign());
        // A task already pushed keeps its integration status.
        if (!"C".equals(mainTaskData.getString(AttDataIntegrateConstants.INTEGRATEBUSSTATUS))) {
            mainTaskData.set(AttDataIntegrateConstants.INTEGRATEBUSSTATUS, AttDataIntegrateConstants.NOTEXECUTE);
        }
        helper.updateOne(mainTaskData);
        return result;
    }

    @Override
    public void onAcceptTerminating(Long bizTaskId, String category) {
        WTCTaskStateTransfer.transferToSpecialState(bizTaskId, WTCTaskStatus.TERMINATING, category);
    }

    @Override
    public void onShardingTaskBeJudgedError(long bizTaskId, long bizSubTaskId) {
        // For a shard judged as failed, every detail of that sub-task and task still in ACCOUNTING
        // state gets generstatus "0". The details are saved in one batch before the shared
        // task-service state update for the WTIS_ATTPAY category.
        HRBaseServiceHelper taskDetailHelper = new HRBaseServiceHelper("wtis_payatttaskdetail");
        QFilter qFilter = new QFilter("subtaskid", "=", bizSubTaskId);
        qFilter.and(new QFilter("taskid", "=", bizTaskId));
        qFilter.and(new QFilter("taskdetailstate", "=", WTCTaskDetailStatus.ACCOUNTING.code));

        DynamicObject[] taskDetails = taskDetailHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
        for (DynamicObject taskDetail : taskDetails) {
            taskDetail.set("generstatus", "0");
        }
        taskDetailHelper.update(taskDetails);
        WTCTaskServiceHelper.updateStateOnShardingTaskBeJudgedError(bizTaskId, bizSubTaskId, TaskCategoryEnum.WTIS_ATTPAY.getCode());
    }

    @Override
    public void onMeasureOneTimeEnd(long bizTaskId, int curProgress) {
        // Reloads the task and all of its sub-tasks from the wtis_payatt repository, recomputes
        // the task statistics from those sub-tasks, and persists the task.
        WTCCalTaskRepository repository = (WTCCalTaskRepository) WTCTaskInstanceHelper.getRepository("wtis_payatt");
        WTCCalTaskEntity task = (WTCCalTaskEntity) repository.loadTaskByTaskId(bizTaskId, null);
        List<WTCSubTaskEntity> subTaskList = repository.batchLoadSubTaskByTaskId(bizTaskId, null);
        WTCTaskStateTransfer.statisticsTask(subTaskList, task, false);
        repository.updateTask(task);
    }

    /**
     * Returns empty when the task row or its version is missing, or when the push service returns
     * null; otherwise returns the synchronous push response.
     */
    private Optional<AttPushAndValidResp> dispatchAttPushTask(Map<String, Object> requestParam, Long bizTaskId){
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("wtis_payatttask");
        DynamicObject taskData = taskHelper.loadSingle(bizTaskId);

        if(taskData == null){
            LOG.warn("dispatchAttPushTask: task not found for bizTaskId: {}", bizTaskId);
            return Optional.empty();
        }

        String version = taskData.getString("version");
        if(version == null){
            LOG.warn("dispatchAttPushTask: version is null, skip push");
            return Optional.empty();
        }

        Boolean needAllSuccess = (Boolean) requestParam.get("ATTRECORD_PUSH_ALLSUCCESS");
        AttDataPushServiceImpl attDataPushService = new AttDataPushServiceImpl();
        // pushType is "2" only when ATTRECORD_PUSH_ALLSUCCESS is TRUE, and "1" when it is false or
        // absent.
        String pushType = (needAllSuccess != null && needAllSuccess) ? "2" : "1";
        AttPushAndValidResp pushResp = attDataPushService.pushSyn(version, pushType);
        if(pushResp == null){
            return Optional.empty();
        }
        return Optional.of(pushResp);
    }
}
