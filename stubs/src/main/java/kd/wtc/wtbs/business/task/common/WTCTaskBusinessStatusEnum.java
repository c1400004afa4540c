// Stand-in of the attendance task framework's business result sign for the task callback.
package kd.wtc.wtbs.business.task.common;

public enum WTCTaskBusinessStatusEnum {
    NOTEXECUTE("A"),
    SUCCESS("B"),
    HALF("C"),
    ERROR("D");

    private final String sign;

    WTCTaskBusinessStatusEnum(String sign) {
        this.sign = sign;
    }

    public String getSign() {
        return sign;
    }
}
