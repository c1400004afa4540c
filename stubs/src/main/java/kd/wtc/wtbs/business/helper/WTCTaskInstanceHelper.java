// Stand-in of the attendance task framework's instance lookup: one repository per task category.
package kd.wtc.wtbs.business.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.wtc.wtbs.business.task.repository.std.WTCCalTaskRepository;

public class WTCTaskInstanceHelper {

    private static final Map<String, WTCCalTaskRepository> REPOSITORIES = new ConcurrentHashMap<>();

    public static WTCCalTaskRepository getRepository(String taskType) {
        return REPOSITORIES.computeIfAbsent(taskType, WTCCalTaskRepository::new);
    }
}
