// Stand-in of the attendance task framework's category enum for the task callback.
package kd.wtc.wtbs.business.task.enums;

public enum TaskCategoryEnum {
    WTIS_ATTPAY("wtis_payatt");

    private final String code;

    TaskCategoryEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
