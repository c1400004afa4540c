// Stand-in of the attendance base module's row helper for running the plug-ins without that module.
package kd.wtc.wtbs.business.util;

import kd.bos.dataentity.entity.DynamicObject;

public final class WTCDynamicObjectUtils {

    private WTCDynamicObjectUtils() {
    }

    /** Id of the base data (ref) held in prop, 0 when empty. */
    public static long getBaseDataId(DynamicObject row, String prop) {
        return row == null ? 0L : row.getLong(prop);
    }
}
