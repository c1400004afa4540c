// Stand-in of the host platform's business exception for running the plug-ins without the platform.
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
