// Stand-in of the host platform's transactions for running the plug-ins without the platform.
package kd.bos.db.tx;

import kd.bos.host.Tables;

public final class TX {

    private TX() {
    }

    /** Opens a transaction: the tables as they are now come back when it is rolled back. */
    public static TXHandle required(String name) {
        return new TXHandle(Tables.snapshot());
    }
}
