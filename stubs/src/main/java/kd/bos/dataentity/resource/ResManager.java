// Stand-in of the host platform's text resources for running the plug-ins without the platform.
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    /** The text itself; {0}, {1}... are filled only when arguments are given. */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        String result = text;
        for (int i = 0; args != null && i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }
}
