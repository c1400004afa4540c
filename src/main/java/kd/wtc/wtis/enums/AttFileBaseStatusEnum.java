/*
 * The usable states of an attendance file, stored as "0" and "2"; getCode returns the stored value
 * used in filters.
 */
package kd.wtc.wtis.enums;

/**
 * 考勤档案可用状态
 */
public enum AttFileBaseStatusEnum {
    /** 正常 */
    NORMAL("0"),
    /** 已废弃 */
    ABANDON("2");

    private final String code;

    AttFileBaseStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
