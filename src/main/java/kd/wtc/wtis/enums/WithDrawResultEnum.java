/*
 * Withdraw outcomes stored as "1" and "2"; the withdrawn tab of SeeAttDataHelper selects details
 * whose withdrawresult holds either code.
 */
package kd.wtc.wtis.enums;

/**
 * 撤回结果
 */
public enum WithDrawResultEnum {
    /** 撤回成功 */
    SUCCESS("1"),
    /** 撤回失败 */
    FAIL("2");

    private final String code;

    WithDrawResultEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
