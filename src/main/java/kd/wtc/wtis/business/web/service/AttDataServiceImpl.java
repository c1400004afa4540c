/*
 * Builds the list of attendance files in the scope chosen on the add page. Org entries are split
 * into org and admin org ids, excluded people are collected from every entry, and explicitly
 * chosen files come from the person entries; all of these go to
 * AttDataAddHelper.getAttDataAddFiles. The method returns either a ListShowParameter for a modal
 * wtp_attfile list limited to the resulting ids or a message text when there are none, so callers
 * must check which type they received.
 */
package kd.wtc.wtis.business.web.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtis.business.web.attdataintegrate.AttDataAddHelper;

/**
 * 考勤数据新增页的服务
 */
public final class AttDataServiceImpl {
    private static final AttDataServiceImpl INSTANCE = new AttDataServiceImpl();

    private AttDataServiceImpl() {
    }

    public static AttDataServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * 新增页所选范围内的考勤档案列表；没有档案时返回提示文本。
     */
    public Object showAttFileInfoDetails(DynamicObject dataEntity) {
        List<Long> orgIds = new ArrayList<>();
        List<Long> adminOrgIds = new ArrayList<>();
        List<Long> excludeIds = new ArrayList<>();
        for (DynamicObject row : dataEntity.getDynamicObjectCollection("orgentity")) {
            for (DynamicObject person : row.getDynamicObjectCollection("excludeattperson")) {
                // Exclusions from all entries go into one list, whichever org they sit under.
                excludeIds.add(person.getLong("fbasedataid_id"));
            }
            // 新增页的分录组织为 org，任务单据新增为 org1
            String orgKey = row.getDynamicObjectType().getProperty("org1") != null ? "org1" : "org";
            long orgId = row.getLong(orgKey + "_id");
            // An entry with no org (id 0) is skipped; orgtype bos_org goes to the org ids and any
            // other type to the admin org ids.
            if (orgId != 0L) {
                ("bos_org".equals(row.getString("orgtype")) ? orgIds : adminOrgIds).add(orgId);
            }
        }
        List<Long> fileIds = new ArrayList<>();
        for (DynamicObject row : dataEntity.getDynamicObjectCollection("personentity")) {
            fileIds.add(row.getLong("attfile_id"));
        }
        Map<String, Object> params = new HashMap<>(4);
        params.put("ORG_ID_LIST", orgIds);
        params.put("ADMIN_ORG_ID_LIST", adminOrgIds);
        params.put("EXCLUDE_FILE_LIST", excludeIds);
        List<Long> ids = new ArrayList<>();
        for (DynamicObject file : AttDataAddHelper.getAttDataAddFiles(params, fileIds, new ArrayList<>())) {
            ids.add(file.getLong("id"));
        }
        if (ids.isEmpty()) {
            return ResManager.loadKDString("所选范围内没有考勤档案，请重新选择人员。", "AttDataServiceImpl_0", "wtc-wtis-business");
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("wtp_attfile");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The list shows only the ids returned by getAttDataAddFiles.
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
        return showParameter;
    }
}
