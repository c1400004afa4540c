// Stand-in of the attendance-file module's query service over the wtp_attfile table, with the policy's org rule.
package kd.wtc.wtbs.business.web.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.auth.WTCPermPolicy;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;

/**
 * Serves attendance files from wtp_attfile, adding an affiliateadminorg filter when WTCPermPolicy
 * limits the current user, and none when it returns null.
 */
public class AttFileQueryServiceImpl {

    private static final String ATT_FILE = "wtp_attfile";
    private static final AttFileQueryServiceImpl INSTANCE = new AttFileQueryServiceImpl();

    public static AttFileQueryServiceImpl getInstance() {
        return INSTANCE;
    }

    // A restricted user's picker offers only files of the permitted admin orgs.
    public void setFileF7OrgPerm(ListShowParameter parameter, String entityNumber, String appId) {
        QFilter orgRule = orgRule();
        if (orgRule != null) {
            parameter.getListFilterParameter().getQFilters().add(orgRule);
        }
    }

    public List<DynamicObject> queryAttFiles(AttFileQueryParam param) {
        List<QFilter> filters = new ArrayList<>();
        if (param.getqFilter() != null) {
            filters.add(param.getqFilter());
        }
        QFilter orgRule = param.isAuthCheck() ? orgRule() : null;
        if (orgRule != null) {
            filters.add(orgRule);
        }
        return query(filters);
    }

    /**
     * fields is ignored here: whole rows come back.
     */
    public List<DynamicObject> queryAttFileByIds(String fields, List<Long> ids) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("id", "in", ids));
        return query(filters);
    }

    private List<DynamicObject> query(List<QFilter> filters) {
        DynamicObject[] rows = new HRBaseServiceHelper(ATT_FILE).loadDynamicObjectArray(filters.toArray(new QFilter[0]));
        return new ArrayList<>(Arrays.asList(rows));
    }

    private QFilter orgRule() {
        Set<Long> orgs = WTCPermPolicy.getOrgs(UserServiceHelper.getCurrentUserId());
        return orgs == null ? null : new QFilter("affiliateadminorg", "in", orgs);
    }
}
