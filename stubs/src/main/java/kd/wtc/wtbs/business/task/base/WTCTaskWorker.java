// Stand-in of the attendance task framework's sub-task worker contract, implemented by the category's own worker.
package kd.wtc.wtbs.business.task.base;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface WTCTaskWorker {

    // Fills a new task row's business fields (the framework saves it afterwards).
    void initTask(DynamicObject task, Map<String, Object> params);

    // The ids (attendance file ids) the task runs over.
    List<Long> getShardIds(DynamicObject task, Map<String, Object> params);

    // Runs one shard and returns the ids that succeeded; the rest failed. A throw fails the whole shard.
    List<Long> runShard(DynamicObject task, long subTaskId, List<Long> ids, Map<String, Object> params);
}
