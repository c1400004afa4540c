// Stand-in of the attendance platform's data permission service; reads WTCPermPolicy instead of a permission server.
package kd.wtc.wtbs.business.auth;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.host.Metadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;

public class WTCDataPermissionServiceImpl implements IWTCDataPermissionService {

    private static final WTCDataPermissionServiceImpl INSTANCE = new WTCDataPermissionServiceImpl();

    public static WTCDataPermissionServiceImpl getInstance() {
        return INSTANCE;
    }

    // null for full rights, else the given org field in the permitted orgs.
    @Override
    public QFilter getDataRule(long userId, String appId, String entityNumber, String propKey, String permItemId,
            Map<String, Object> params) {
        Set<Long> orgs = WTCPermPolicy.getOrgs(userId);
        return orgs == null ? null : new QFilter(propKey, "in", orgs);
    }

    // Rule on the entity's own org field "org"; an entity without one has no org dimension: null.
    public QFilter getDataRule(long userId, String appId, String entityNumber, String permItemId,
            Map<String, Object> params) {
        if (Metadata.entity(entityNumber).getProperty("org") == null) {
            return null;
        }
        return getDataRule(userId, appId, entityNumber, "org", permItemId, params);
    }

    // "" when allowed; a message when the form (or the entity the map relates it to) is denied to the user.
    public String checkPermRelateMatchDataRule(String appId, String formId, String opKey, Object[] pks,
            Map<String, String> permRelateMap) {
        long userId = UserServiceHelper.getCurrentUserId();
        String related = permRelateMap == null ? null : permRelateMap.get(formId);
        if (WTCPermPolicy.isDenied(userId, formId) || WTCPermPolicy.isDenied(userId, related)) {
            return String.format(ResManager.loadKDString("无“%s”操作的数据权限。",
                    "WTCDataPermissionServiceImpl_0", "wtc-wtbs-business"), opKey);
        }
        return "";
    }
}
