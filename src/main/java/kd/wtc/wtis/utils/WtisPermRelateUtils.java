/*
 * Read-only map from board form ids to the task entity whose permission governs each board. It is
 * built once in the static initializer and wrapped as unmodifiable, so a put at runtime throws
 * UnsupportedOperationException.
 */
package kd.wtc.wtis.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 权限关联：看板页面 → 其数据所属的任务实体（任务实体无权限时看板操作同样无权）
 */
public final class WtisPermRelateUtils {
    public static final Map<String, String> PERM_RELATE_MAP;

    static {
        Map<String, String> map = new HashMap<>(4);
        // 生成看板
        map.put("wtis_seeattcreatedata", "wtis_payatttask");
        // 集成看板
        map.put("wtis_seeattintegrdata", "wtis_payattpushtask");
        PERM_RELATE_MAP = Collections.unmodifiableMap(map);
    }

    private WtisPermRelateUtils() {
    }
}
