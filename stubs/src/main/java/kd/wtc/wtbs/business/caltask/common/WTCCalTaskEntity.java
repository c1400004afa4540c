// Stand-in of the attendance task framework's main task with its counts, as the repository reads and writes them.
package kd.wtc.wtbs.business.caltask.common;

public class WTCCalTaskEntity {

    private long id;
    private String category;
    private int total;
    private int success;
    private int fail;
    private int notRun;
    // milliseconds
    private long timeCost;
    // start of the current run (epoch ms), 0 when not running
    private long startTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getFail() {
        return fail;
    }

    public void setFail(int fail) {
        this.fail = fail;
    }

    public int getNotRun() {
        return notRun;
    }

    public void setNotRun(int notRun) {
        this.notRun = notRun;
    }

    public long getTimeCost() {
        return timeCost;
    }

    public void setTimeCost(long timeCost) {
        this.timeCost = timeCost;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
