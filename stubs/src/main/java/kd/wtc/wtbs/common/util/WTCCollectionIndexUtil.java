// Stand-in of the attendance base module's index helper for running the plug-ins without that module.
package kd.wtc.wtbs.common.util;

import java.util.List;
import java.util.Optional;

public final class WTCCollectionIndexUtil {

    private WTCCollectionIndexUtil() {
    }

    public static <T> Optional<T> getEleFromArr(T[] array, int index) {
        return array == null || index < 0 || index >= array.length ? Optional.<T>empty() : Optional.ofNullable(array[index]);
    }

    public static <T> Optional<T> getEleFromList(List<T> list, int index) {
        return list == null || index < 0 || index >= list.size() ? Optional.<T>empty() : Optional.ofNullable(list.get(index));
    }
}
