// Stand-in of the attendance platform's service invoker for the org pickers; reads WTCPermPolicy.
package kd.wtc.wtbs.business.web;

import java.util.ArrayList;
import java.util.Set;

import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.wtc.wtbs.business.auth.WTCPermPolicy;

/**
 * Ignores its four arguments: only the current user's WTCPermPolicy orgs count.
 */
public class WTCInvokeServiceHelper {

    public static AuthorizedOrgResult getAuthorizedAdminOrgSet(String appId, String entityNumber, String permItemId,
            String propKey) {
        Set<Long> orgs = WTCPermPolicy.getOrgs(UserServiceHelper.getCurrentUserId());
        return orgs == null ? new AuthorizedOrgResult(true, new ArrayList<>())
                : new AuthorizedOrgResult(false, new ArrayList<>(orgs));
    }
}
