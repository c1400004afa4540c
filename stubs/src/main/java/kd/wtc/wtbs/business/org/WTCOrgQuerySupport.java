// Stand-in of the attendance platform's org query for sub-org lookups over the admin org table.
package kd.wtc.wtbs.business.org;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Tables;

public class WTCOrgQuerySupport {

    private static final WTCOrgQuerySupport INSTANCE = new WTCOrgQuerySupport();

    public static WTCOrgQuerySupport getInstance() {
        return INSTANCE;
    }

    // Every descendant (all levels) of the given orgs, one {"orgId": id} each; not the given orgs themselves.
    // The org tree has no effective dates here, so the date is not used.
    public List<Map<String, Object>> batchGetAllSubOrg(List<Long> orgIds, Date date) {
        Map<Long, List<Long>> children = new HashMap<>();
        for (DynamicObject org : Tables.query("haos_adminorghrf7", null, null)) {
            children.computeIfAbsent(org.getLong("parentorg"), k -> new ArrayList<>()).add(org.getLong("id"));
        }
        Set<Long> seen = new HashSet<>(orgIds);
        Deque<Long> todo = new ArrayDeque<>(orgIds);
        List<Map<String, Object>> result = new ArrayList<>();
        while (!todo.isEmpty()) {
            List<Long> subs = children.get(todo.poll());
            if (subs == null) {
                continue;
            }
            for (Long sub : subs) {
                if (seen.add(sub)) {
                    todo.add(sub);
                    Map<String, Object> row = new HashMap<>();
                    row.put("orgId", sub);
                    result.add(row);
                }
            }
        }
        return result;
    }
}
