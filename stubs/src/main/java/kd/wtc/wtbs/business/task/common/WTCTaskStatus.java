// Stand-in of the attendance task framework's task status for running tasks in memory.
package kd.wtc.wtbs.business.task.common;

public enum WTCTaskStatus {
    WAITING("A"),
    RUNNING("B"),
    TERMINATING("C"),
    TERMINATED("D"),
    ALL_FINISHED("E"),
    ALL_ERROR("F");

    private final String code;

    WTCTaskStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public boolean isEnd() {
        return this == TERMINATED || this == ALL_FINISHED || this == ALL_ERROR;
    }

    // null or an unknown code gives WAITING.
    public static WTCTaskStatus from(String code) {
        for (WTCTaskStatus s : values()) {
            if (s.code.equals(code)) {
                return s;
            }
        }
        return WAITING;
    }
}
