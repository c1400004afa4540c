// Stand-in of the host platform's request context for running the plug-ins without the platform.
package kd.bos.context;

/** Holds the signed-in user id (set by the Host). */
public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();
    private static long currUserId;

    public static RequestContext get() {
        return CONTEXT;
    }

    public static void setCurrUserId(long userId) {
        currUserId = userId;
    }

    public long getCurrUserId() {
        return currUserId;
    }
}
