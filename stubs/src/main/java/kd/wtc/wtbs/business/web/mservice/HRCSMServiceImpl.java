// Stand-in of the HR permission micro-service for the attendance file pickers; reads WTCPermPolicy.
package kd.wtc.wtbs.business.web.mservice;

import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.business.auth.WTCPermPolicy;

public class HRCSMServiceImpl {

    private static final HRCSMServiceImpl INSTANCE = new HRCSMServiceImpl();

    public static HRCSMServiceImpl getInstance() {
        return INSTANCE;
    }

    // Rule on the base data the property refers to (the attendance file): its admin org in the permitted
    // orgs; null for full rights.
    public QFilter getDataRuleForBdProp(long userId, String appId, String entityNumber, String propKey,
            String permItemId, Map<String, Object> params) {
        Set<Long> orgs = WTCPermPolicy.getOrgs(userId);
        return orgs == null ? null : new QFilter("affiliateadminorg", "in", orgs);
    }
}
