/*
 * Carries a numeric error code alongside the usual message and cause.
 */
package error;

public class ErrorCodeException
        extends Exception {

    private final int errorCode;

    public ErrorCodeException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}
