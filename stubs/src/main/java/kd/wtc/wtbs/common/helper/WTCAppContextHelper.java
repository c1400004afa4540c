// Stand-in of the attendance platform's bean lookup for the services the plug-ins fetch by class.
package kd.wtc.wtbs.common.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WTCAppContextHelper {

    private static final Map<Class<?>, Object> BEANS = new ConcurrentHashMap<>();

    // One instance per class, made with its no-arg constructor.
    public static <T> T getBean(Class<T> clazz) {
        return clazz.cast(BEANS.computeIfAbsent(clazz, c -> {
            try {
                return c.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + c.getName(), e);
            }
        }));
    }
}
