package kd.wtc.wtis.business.web.helper;

import kd.bos.dataentity.resource.ResManager;

/**
 * 薪资拒收 / 撤回失败原因（编码存于数据行 abnreason 与明细 withdrawexinfo）
 */
public enum BizDataFailStatusEnum {
    NOT_IN_SCOPE("1", "人员不在薪资核算范围", "BizDataFailStatusEnum_1"),
    PERIOD_NOT_OPEN("2", "期间未开放", "BizDataFailStatusEnum_2"),
    CHECK_FAILED("3", "数据校验不通过", "BizDataFailStatusEnum_3"),
    TIMEOUT("4", "推送超时", "BizDataFailStatusEnum_4"),
    USED("5", "数据已被薪资使用，不可撤回", "BizDataFailStatusEnum_5");

    private static final String PROJECT = "wtc-wtis-business";

    private final String code;
    private final String text;
    private final String resId;

    BizDataFailStatusEnum(String code, String text, String resId) {
        this.code = code;
        this.text = text;
        this.resId = resId;
    }

    /**
     * Description of a code; an unknown code comes back as it is, null stays null.
     */
    public static String getDesc(String code) {
        return getDesc(code, null);
    }

    /**
     * Description of a code; the closed-period reason names the attendance period when one is given.
     */
    public static String getDesc(String code, String attPeriodEntryName) {
        for (BizDataFailStatusEnum value : values()) {
            if (!value.code.equals(code)) {
                continue;
            }
            if (value == PERIOD_NOT_OPEN && attPeriodEntryName != null && !attPeriodEntryName.isEmpty()) {
                return ResManager.loadKDString("期间{0}未开放", "BizDataFailStatusEnum_6", PROJECT, attPeriodEntryName);
            }
            return ResManager.loadKDString(value.text, value.resId, PROJECT);
        }
        return code;
    }
}
