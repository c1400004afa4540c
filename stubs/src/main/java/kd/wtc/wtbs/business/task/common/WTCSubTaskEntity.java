// Stand-in of the attendance task framework's sub-task: one shard of ids and how each ended.
package kd.wtc.wtbs.business.task.common;

import java.util.ArrayList;
import java.util.List;

public class WTCSubTaskEntity {

    private long id;
    private long taskId;
    private String status;
    private List<Long> fileIds = new ArrayList<>();
    private List<Long> successIds = new ArrayList<>();
    private List<Long> failIds = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<Long> getFileIds() {
        return fileIds;
    }

    public void setFileIds(List<Long> fileIds) {
        this.fileIds = fileIds;
    }

    public List<Long> getSuccessIds() {
        return successIds;
    }

    public void setSuccessIds(List<Long> successIds) {
        this.successIds = successIds;
    }

    public List<Long> getFailIds() {
        return failIds;
    }

    public void setFailIds(List<Long> failIds) {
        this.failIds = failIds;
    }
}
