/*
 * Five push states of details and data rows, stored as codes "1" to "5"; getCode returns the value
 * that queries compare against.
 */
package kd.wtc.wtis.enums;

/**
 * 明细与明细数据的推送（集成）状态
 */
public enum IntegrStatusEnum {
    /** 未推送 */
    NON("1"),
    /** 推送成功 */
    SUCCESS("2"),
    /** 推送失败 */
    FAIL("3"),
    /** 撤回失败 */
    WITHDRAWFAIL("4"),
    /** 已撤回 */
    WITHDRAWN("5");

    private final String code;

    IntegrStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
