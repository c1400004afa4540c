// Stand-in of the attendance task framework's detail status for the task callback's filter.
package kd.wtc.wtbs.business.task.common;

public enum WTCTaskDetailStatus {
    ACCOUNTING("1"),
    FINISHED("2");

    public final String code;

    WTCTaskDetailStatus(String code) {
        this.code = code;
    }
}
