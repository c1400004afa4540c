// Stand-in of the host platform's logger factory for running the plug-ins without the platform.
package kd.bos.logging;

/** Loggers printing to standard error; {} takes the next argument, a throwable left over prints its trace. */
public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                print("INFO", message, args);
            }

            @Override
            public void warn(String message, Object... args) {
                print("WARN", message, args);
            }

            @Override
            public void error(String message, Object... args) {
                print("ERROR", message, args);
            }

            private void print(String level, String message, Object[] args) {
                StringBuilder text = new StringBuilder(level + " " + name + ": ");
                int used = 0;
                int from = 0;
                for (int at = message.indexOf("{}"); at >= 0 && used < args.length; at = message.indexOf("{}", from)) {
                    text.append(message, from, at).append(args[used++]);
                    from = at + 2;
                }
                System.err.println(text.append(message.substring(from)));
                for (int i = used; i < args.length; i++) {
                    if (args[i] instanceof Throwable) {
                        ((Throwable) args[i]).printStackTrace();
                    }
                }
            }
        };
    }
}
