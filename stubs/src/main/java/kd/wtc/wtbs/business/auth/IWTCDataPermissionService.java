// Stand-in of the attendance platform's data permission service interface for the plug-ins' data rules.
package kd.wtc.wtbs.business.auth;

import java.util.Map;

import kd.bos.orm.query.QFilter;

public interface IWTCDataPermissionService {

    QFilter getDataRule(long userId, String appId, String entityNumber, String propKey, String permItemId,
            Map<String, Object> params);
}
