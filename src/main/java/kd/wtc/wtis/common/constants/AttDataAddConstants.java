package kd.wtc.wtis.common.constants;

/**
 * 考勤数据新增常量（新增插件实现的标记接口）
 */
public interface AttDataAddConstants {
}
