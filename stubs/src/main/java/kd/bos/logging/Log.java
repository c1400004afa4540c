// Stand-in of the host platform's logger for running the plug-ins without the platform.
package kd.bos.logging;

public interface Log {

    void info(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Object... args);
}
