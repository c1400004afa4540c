// Stand-in of the attendance task framework's state keeper: task status and counts from the sub-tasks.
package kd.wtc.wtbs.business.task.common;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Tables;
import kd.wtc.wtbs.business.caltask.common.WTCCalTaskEntity;
import kd.wtc.wtbs.business.helper.WTCTaskInstanceHelper;
import kd.wtc.wtbs.business.task.repository.std.WTCCalTaskRepository;

public class WTCTaskStateTransfer {

    // Stores the status code on the task row.
    public static void transferToSpecialState(Long bizTaskId, WTCTaskStatus status, String category) {
        WTCCalTaskRepository repository = WTCTaskInstanceHelper.getRepository(category);
        DynamicObject row = repository.loadTaskRow(bizTaskId);
        row.set(repository.countField("status"), status.getCode());
        Tables.save(row);
    }

    // Recounts the task from its sub-tasks: total ids, succeeded, failed, the rest not run; time since the
    // run started. The flag is not used here (its only caller passes false).
    public static void statisticsTask(List<WTCSubTaskEntity> subTasks, WTCCalTaskEntity task, boolean flag) {
        int total = 0;
        int success = 0;
        int fail = 0;
        for (WTCSubTaskEntity sub : subTasks) {
            total += sub.getFileIds().size();
            success += sub.getSuccessIds().size();
            fail += sub.getFailIds().size();
        }
        task.setTotal(total);
        task.setSuccess(success);
        task.setFail(fail);
        task.setNotRun(total - success - fail);
        if (task.getStartTime() > 0L) {
            task.setTimeCost(System.currentTimeMillis() - task.getStartTime());
        }
    }
}
