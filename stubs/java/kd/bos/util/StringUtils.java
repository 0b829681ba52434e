// Stand-in for the platform's string helpers: emptiness checks and reading a stream to text.
package kd.bos.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StringUtils {

    private StringUtils() {
    }

    /** Reads the whole stream in the given charset; null when in is null. Does not close in. */
    public static String fromInputStream(InputStream in, String charset) throws IOException {
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return bytes.toString(charset);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
