package kd.wtc.wtis.common.constants;

/**
 * 考勤数据看板常量（看板插件实现的标记接口）
 */
public interface SeeAttDataConstants {
}
