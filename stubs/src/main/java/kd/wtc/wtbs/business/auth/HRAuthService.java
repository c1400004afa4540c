// Stand-in of the HR permission service for the add form's default org; reads WTCPermPolicy.
package kd.wtc.wtbs.business.auth;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Tables;
import kd.bos.servicehelper.user.UserServiceHelper;

public class HRAuthService {

    private static final HRAuthService INSTANCE = new HRAuthService();

    public static HRAuthService getInstance() {
        return INSTANCE;
    }

    // The first permitted org; with full rights the root admin org; 0 when none.
    public long getUserHasPerOrgId(String entityNumber, String appId) {
        Set<Long> orgs = WTCPermPolicy.getOrgs(UserServiceHelper.getCurrentUserId());
        if (orgs != null) {
            return orgs.isEmpty() ? 0L : orgs.iterator().next();
        }
        for (DynamicObject org : Tables.query("haos_adminorghrf7", null, null)) {
            if (org.getLong("parentorg") == 0L) {
                return org.getLong("id");
            }
        }
        return 0L;
    }
}
