/*
 * Finds the attendance files in scope for data generation from the parameters returned by the add
 * page. Each id list is normalized through toLongs. Admin organizations are expanded to all their
 * sub-organizations at the current date, and the conditions are joined into one QFilter for a
 * single file query. Files are returned whether usable or not.
 */
package kd.wtc.wtis.business.web.attdataintegrate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.org.WTCOrgQuerySupport;

/**
 * 考勤数据新增：确定生成范围内的考勤档案
 */
public final class AttDataAddHelper {

    private AttDataAddHelper() {
    }

    /**
     * 范围内的考勤档案（可用与否都返回）：业务组织（ORG_ID_LIST）或行政组织及其下级（ADMIN_ORG_ID_LIST）下的档案，
     * 去掉排除人员（EXCLUDE_FILE_LIST），再加上选择的考勤人员档案。
     *
     * @param params     新增页返回的参数
     * @param attFileIds 选择的考勤档案 id
     * @param extra      附加过滤条件
     */
    public static List<DynamicObject> getAttDataAddFiles(Map<String, Object> params, List<Long> attFileIds, List<QFilter> extra) {
        // An absent or non-collection value yields an empty list, so no sub-organization query
        // runs.
        List<Long> adminOrgIds = toLongs(params.get("ADMIN_ORG_ID_LIST"));
        List<Long> allAdminOrgIds = new ArrayList<>(adminOrgIds);
        if (!adminOrgIds.isEmpty()) {
            for (Map<String, Object> subOrg : WTCOrgQuerySupport.getInstance().batchGetAllSubOrg(adminOrgIds, new Date())) {
                allAdminOrgIds.add(toLong(subOrg.get("orgId")));
            }
        }
        // The org or admin-org condition comes first. The excludes, the selected ids and the extra
        // filters are then joined onto the same filter in that order.
        QFilter filter = new QFilter("org", "in", toLongs(params.get("ORG_ID_LIST")))
                .or(new QFilter("affiliateadminorg", "in", allAdminOrgIds));
        List<Long> excludeIds = toLongs(params.get("EXCLUDE_FILE_LIST"));
        if (!excludeIds.isEmpty()) {
            filter.and(new QFilter("id", "not in", excludeIds));
        }
        // Selected files are joined with "or", so they are added on top of the organization scope.
        if (attFileIds != null && !attFileIds.isEmpty()) {
            filter.or(new QFilter("id", "in", attFileIds));
        }
        if (extra != null) {
            for (QFilter qFilter : extra) {
                filter.and(qFilter);
            }
        }
        DynamicObject[] files = new HRBaseServiceHelper("wtp_attfile").loadDynamicObjectArray(new QFilter[]{filter});
        // A mutable copy, so callers may add to or remove from it.
        return new ArrayList<>(Arrays.asList(files));
    }

    /**
     * 参数中的 id 集合（数字或数字文本）转为 Long 列表；空值得到空列表。
     */
    public static List<Long> toLongs(Object value) {
        List<Long> ids = new ArrayList<>();
        // Each element must be a number or numeric text. Any other element, including null, makes
        // Long.parseLong throw NumberFormatException.
        if (value instanceof Collection) {
            for (Object id : (Collection<?>) value) {
                ids.add(toLong(id));
            }
        }
        return ids;
    }

    private static Long toLong(Object value) {
        // Numbers are truncated to long. For example, 12.0 gives 12 and the text "12" also gives
        // 12.
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value));
    }
}
