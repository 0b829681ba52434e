// Stand-in for the platform's KDException: an unchecked exception carrying an ErrorCode and message arguments.
// The message is "<code> <description>: <args joined by ', '>". A Throwable passed as the last argument
// of the (ErrorCode, Object...) constructor also becomes the cause.
package kd.bos.exception;

import java.util.Arrays;
import java.util.stream.Collectors;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;


    public KDException(ErrorCode code, Object... args) {
        this(trailingThrowable(args), code, args);
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(buildMessage(code, args), cause);
    }

    private static Throwable trailingThrowable(Object[] args) {
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            return (Throwable) args[args.length - 1];
        }
        return null;
    }

    private static String buildMessage(ErrorCode code, Object[] args) {
        StringBuilder sb = new StringBuilder();
        if (code != null) {
            sb.append(code.getCode()).append(' ').append(code.getMessage());
        }
        if (args != null && args.length > 0) {
            sb.append(": ").append(Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(", ")));
        }
        return sb.toString();
    }
}
