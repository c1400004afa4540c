/*
 * Localized message texts for the generation and integration screens, each read through ResManager
 * from the resource project wtc-wtis-common. Every public method calls text with a Chinese default
 * and a number that becomes the resource id IntegrationKDString_<n>. Methods with parameters fill
 * the {0} and {1} placeholders in order. The numbers run from 0 to 31, one per method, and reusing
 * a number would make two methods share one translation.
 */
package kd.wtc.wtis.common.kdstring;

import kd.bos.dataentity.resource.ResManager;

/**
 * 考勤数据生成与集成的多语言文本
 */
public final class IntegrationKDString {
    private static final String PROJECT = "wtc-wtis-common";

    private IntegrationKDString() {
    }

    /**
     * For example, number 7 with rule and period gives resource id IntegrationKDString_7, with
     * rule in {0} and period in {1}.
     */
    private static String text(String text, int n, Object... args) {
        return ResManager.loadKDString(text, "IntegrationKDString_" + n, PROJECT, args);
    }

    public static String atLeast() {
        return text("请至少选择一条数据。", 0);
    }

    public static String attDataPeriod() {
        return text("请选择考勤期间。", 1);
    }

    public static String attDataRule() {
        return text("请选择考勤数据生成规则。", 2);
    }

    public static String attDataRuleMax() {
        // The limit of 10 appears only in the message; nothing here enforces it.
        return text("考勤数据生成规则与考勤期间最多添加10行。", 3);
    }

    public static String chooseAtPerson() {
        return text("请先选择考勤人员。", 4);
    }

    public static String chooseOrg() {
        return text("请先选择考勤组织。", 5);
    }

    public static String chooseRule() {
        return text("请先选择考勤数据生成规则。", 6);
    }

    public static String chooseSame(String rule, String period) {
        return text("考勤数据生成规则“{0}”与考勤期间“{1}”的组合已存在，请重新选择。", 7, rule, period);
    }

    public static String confirmSure() {
        return text("修改考勤组织将清空已选的考勤数据生成规则与考勤期间，确定要修改吗？", 8);
    }

    public static String creatorError() {
        // This text matches reCalMyself, but the two use ids 9 and 24, so their translations can
        // differ.
        return text("只能重新生成自己创建的任务的数据。", 9);
    }

    public static String delMySelfTask() {
        return text("只能删除自己创建的任务。", 10);
    }

    public static String emptyData() {
        return text("请选择需要重新生成的数据。", 11);
    }

    public static String generateAttTask() {
        return text("生成任务数：", 12);
    }

    public static String generateComStatus() {
        return text("任务尚未结束，暂不支持查看明细。", 13);
    }

    public static String integrateBusStatusA() {
        return text("任务尚未推送，暂无推送明细。", 14);
    }

    public static String integrateBusStatusB() {
        return text("任务正在推送，请稍后查看。", 15);
    }

    public static String missPerson() {
        return text("请选择需要生成数据的考勤人员。", 16);
    }

    public static String noExitData() {
        return text("数据已不存在，请刷新页面。", 17);
    }

    public static String noPerOfQuery() {
        return text("无查看考勤数据生成任务的权限，请联系管理员。", 18);
    }

    public static String pushMsg() {
        return text("请添加考勤数据生成规则与考勤期间。", 19);
    }

    public static String pushShowFail() {
        return text("数据推送失败。", 20);
    }

    public static String quickSumAndPushError() {
        return text("一键汇总并推送的参数不完整，无法生成任务。", 21);
    }

    public static String quickSumError() {
        return text("一键汇总的参数不完整，无法生成任务。", 22);
    }

    public static String reCalError() {
        return text("只能重新生成推送失败、已撤回或推送异常的数据。", 23);
    }

    public static String reCalMyself() {
        return text("只能重新生成自己创建的任务的数据。", 24);
    }

    public static String reCalculationError() {
        return text("只能重新生成生成失败或未执行的数据。", 25);
    }

    public static String seeCreateDate(String number) {
        return text("考勤数据生成看板-{0}", 26, number);
    }

    public static String seeDetail() {
        return text("查看明细", 27);
    }

    public static String seeIntDate(String number) {
        return text("考勤数据集成看板-{0}", 28, number);
    }

    public static String stopMySelfTask() {
        return text("只能终止自己创建的任务。", 29);
    }

    public static String taskName() {
        return text("任务：", 30);
    }

    public static String taskName(int seq) {
        // The sequence is formatted as text, so 3 gives "任务3：", whereas taskName() carries no
        // number.
        return text("任务{0}：", 31, String.valueOf(seq));
    }
}
