// Stand-in of the attendance task framework's main task handle passed to the boot callback.
package kd.wtc.wtbs.business.task.base;

public class MainTask {

    private final Long bizTaskId;
    private final String category;

    public MainTask(Long bizTaskId, String category) {
        this.bizTaskId = bizTaskId;
        this.category = category;
    }

    public Long getBizTaskId() {
        return bizTaskId;
    }

    public String getCategory() {
        return category;
    }
}
