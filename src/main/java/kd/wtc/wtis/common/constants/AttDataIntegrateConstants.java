package kd.wtc.wtis.common.constants;

/**
 * 考勤数据生成与集成常量
 */
public interface AttDataIntegrateConstants {
    /** 生成状态：未执行 */
    String NOTEXECUTE = "A";
    /** 生成状态：部分成功 */
    String HALF = "C";
    /** 生成状态：失败 */
    String ERROR = "D";
    /** 明细生成状态：成功 */
    String GENSTATU_ONE = "1";
    /** 任务字段：生成状态 */
    String GENSTATUS = "genstatus";
    /** 任务字段：集成状态 */
    String INTEGRATEBUSSTATUS = "integratestatus";
    /** 推送方式确认页（回调标识） */
    String PAGE_WTIS_PUSHCONFIRM = "wtis_pushconfirm";
    /** 推送任务结束回调标识 */
    String PUSH_TASK_CLOSE_BACK = "wtis_pushtaskcloseback";
    /** 入库确认回调标识 */
    String PAGE_WTIS_STORAGE_CONFIRM = "wtis_storageconfirm";
}
