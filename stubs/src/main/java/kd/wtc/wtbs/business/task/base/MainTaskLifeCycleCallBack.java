// Stand-in of the attendance task framework's life-cycle callback, called by WTCDistributeTaskHelper.
package kd.wtc.wtbs.business.task.base;

import java.util.List;
import java.util.Map;

import kd.wtc.wtbs.business.task.common.WTCTaskStatus;

public interface MainTaskLifeCycleCallBack {

    // The running task's request params (set by the framework while it calls the callback).
    ThreadLocal<Map<String, Object>> reqParamsHolder = new ThreadLocal<>();

    void onMainTaskBootSuccess(MainTask mainTask);

    Map<String, Object> onMainTaskEnd(Long bizTaskId, String category, WTCTaskStatus status,
            List<String> shardingReportDataList);

    void onAcceptTerminating(Long bizTaskId, String category);

    void onShardingTaskBeJudgedError(long bizTaskId, long bizSubTaskId);

    void onMeasureOneTimeEnd(long bizTaskId, int curProgress);
}
