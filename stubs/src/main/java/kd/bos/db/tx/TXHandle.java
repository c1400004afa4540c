// Stand-in of the host platform's transaction handle for running the plug-ins without the platform.
package kd.bos.db.tx;

import kd.bos.host.Tables;

public class TXHandle {

    private final Object snapshot;
    private boolean rollback;

    TXHandle(Object snapshot) {
        this.snapshot = snapshot;
    }

    public void markRollback() {
        rollback = true;
    }

    public void close() {
        if (rollback) {
            Tables.restore(snapshot);
        }
    }
}
