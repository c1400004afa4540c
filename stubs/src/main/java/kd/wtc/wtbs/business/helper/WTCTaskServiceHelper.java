// Stand-in of the attendance task framework's task service: business sign and shard failure.
package kd.wtc.wtbs.business.helper;

import java.util.ArrayList;

import kd.wtc.wtbs.business.caltask.common.WTCCalTaskEntity;
import kd.wtc.wtbs.business.task.common.WTCSubTaskEntity;
import kd.wtc.wtbs.business.task.common.WTCTaskBusinessStatusEnum;
import kd.wtc.wtbs.business.task.common.WTCTaskStatus;
import kd.wtc.wtbs.business.task.repository.std.WTCCalTaskRepository;

public class WTCTaskServiceHelper {

    // From the stored counts: nothing run, all succeeded, none succeeded, or some.
    public static WTCTaskBusinessStatusEnum getWTCTaskBusinessStatusEnumByTaskId(String category, Long bizTaskId) {
        WTCCalTaskEntity task = WTCTaskInstanceHelper.getRepository(category).loadTaskByTaskId(bizTaskId, null);
        if (task.getSuccess() + task.getFail() == 0) {
            return WTCTaskBusinessStatusEnum.NOTEXECUTE;
        }
        if (task.getSuccess() == task.getTotal()) {
            return WTCTaskBusinessStatusEnum.SUCCESS;
        }
        return task.getSuccess() == 0 ? WTCTaskBusinessStatusEnum.ERROR : WTCTaskBusinessStatusEnum.HALF;
    }

    // The sub-task ends ALL_ERROR with all its ids failed.
    public static void updateStateOnShardingTaskBeJudgedError(long bizTaskId, long bizSubTaskId, String category) {
        WTCCalTaskRepository repository = WTCTaskInstanceHelper.getRepository(category);
        WTCSubTaskEntity sub = repository.loadSubTask(bizSubTaskId);
        sub.setStatus(WTCTaskStatus.ALL_ERROR.getCode());
        sub.setFailIds(new ArrayList<>(sub.getFileIds()));
        sub.setSuccessIds(new ArrayList<>());
        repository.saveSubTask(sub);
    }
}
