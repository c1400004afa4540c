// Stand-in of the permission service's per-user policy, set by the host (tests) instead of a sign-in service.
package kd.wtc.wtbs.business.auth;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class WTCPermPolicy {

    // user id -> permitted admin org ids (no entry = full rights)
    private static final Map<Long, Set<Long>> ORGS = new HashMap<>();
    // user id -> denied form/entity numbers
    private static final Map<Long, Set<String>> DENIED = new HashMap<>();

    public static synchronized void setOrgs(long userId, Collection<Long> orgIds) {
        ORGS.put(userId, new LinkedHashSet<>(orgIds));
    }

    public static synchronized void deny(long userId, String entityNumber) {
        DENIED.computeIfAbsent(userId, k -> new HashSet<>()).add(entityNumber);
    }

    public static synchronized void clear() {
        ORGS.clear();
        DENIED.clear();
    }

    // The permitted admin orgs in the order given, or null for full rights.
    public static synchronized Set<Long> getOrgs(long userId) {
        Set<Long> orgs = ORGS.get(userId);
        return orgs == null ? null : new LinkedHashSet<>(orgs);
    }

    public static synchronized boolean isDenied(long userId, String entityNumber) {
        Set<String> denied = DENIED.get(userId);
        return denied != null && entityNumber != null && denied.contains(entityNumber);
    }
}
