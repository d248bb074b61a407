/*
 * Holds shared byte constants and the platform line separator. The separator is read once at class
 * load from a system property, with CRLF as the fallback.
 */
package crypto;

import java.io.File;

public class LineSeparators {
    public static final byte[] EMPTY_BYTES = new byte[0];
    public static final byte[] CRLF_BYTES = new byte[]{'\r', '\n'};
    public static final String LINE_SEPARATOR;

    static {
        String separator = File.separator;
        String line = getLineSeparator();
        LINE_SEPARATOR = line;
        Base64Utils.toDefaultBytes(line);
        String version = System.getProperty(IntFormatter2.formatIntTriple7(14, 12, 98), IntFormatter2.formatIntTriple7(26, 3, 13));
        IntFormatter2.formatIntTriple7(29, 3, 75);
        version.substring(version.indexOf(".") + 1);
    }

    /**
     * Reads the property on every call, while LINE_SEPARATOR keeps the value seen at class load.
     */
    public static String getLineSeparator() {
        return System.getProperty(IntFormatter2.formatIntTriple7(0, 14, 68), "\r\n");
    }
}
