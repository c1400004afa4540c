// Stand-in of the attendance-file module's attendance status enum for the add forms' status check.
package kd.wtc.wtbs.common.enums.file;

public enum AttStatusEnum {
    ATT_NORMAL("1");

    private final String code;

    AttStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
