// Stand-in of the attendance base module's set factory for running the plug-ins without that module.
package kd.wtc.wtbs.common.util.third.collect;

import java.util.Arrays;
import java.util.HashSet;

public final class Sets {

    private Sets() {
    }

    @SafeVarargs
    public static <E> HashSet<E> newHashSet(E... elements) {
        return new HashSet<>(Arrays.asList(elements));
    }

    public static <E> HashSet<E> newHashSetWithExpectedSize(int size) {
        return new HashSet<>(size);
    }
}
