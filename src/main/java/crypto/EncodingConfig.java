package crypto;

import java.util.Locale;
import java.util.Vector;

/** Encoding configuration for the Base64Utils layer
 */
public class EncodingConfig extends Base64Utils
{
    public static Vector encodings = new Vector();
    static
    {
        encodings.addElement("");
        encodings.addElement(Base64Utils.SEPARATOR);
    }
    public String encodingName = null;
    public String fileEncoding = null;
    public int mode = 0;
    public Vector encodingList = new Vector(); //list of supported encodings

    public EncodingConfig(boolean detect)
    {
        if (detect)
        {
            Locale locale = Locale.getDefault();
            // The Japanese locale selects mode 1; every other locale uses mode 0.
            if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE))
            {
                setMode(1);
            }
            else
            {
                setMode(0);
            }
        }
    }

    /**
     * @param string data
     * @return byte[] containing data in the specified encoding
     */
    public byte[] encode(String string) throws ProtocolException
    {
        return (encodingName == null || encodingName.length() == 0) ? string.getBytes() //use Platform default
            : Base64Utils.getBytesCharset(string, encodingName);

    }

    /**
     * Set encoding mode, mode 0 is used whenever the value is out of range
     * @param value
     */
    public void setMode(int value)
    {
        // Values outside 0 and 1 fall back to mode 0.
        mode = value < 0 || value >= 2 ? 0 : value;
        encodingList = new Vector();
        switch (mode)
        {
            case 0:
                fileEncoding = null;
                encodingName = null;
                encodingList.addElement("");
                encodingList.addElement(Base64Utils.SEPARATOR);
                break;
            case 1:
                // Mode 1 sets the string encoding to PREFIX and uses an empty file encoding, so
                // decoding uses the platform default.
                encodingName = Base64Utils.PREFIX;
                fileEncoding = "";
                encodingList.addElement("");
                encodingList.addElement(Base64Utils.SEPARATOR);
                encodingList.addElement(Base64Utils.PREFIX);
        }
    }

    /**
     * Get the current encoding
     * @return Empty string if no encoding is set or returns the current encoding
     */
    public String getEncoding()
    {
        return fileEncoding == null ? "" : fileEncoding;
    }

    /**
     * Set the file encoding and the encoding name from a "file/name" specification
     * @param spec encoding specification
     */
    public void setEncodingSpec(String spec)
    {
        // Null becomes empty; with no slash, the same text is used for both encodings.
        int slash = (spec = spec != null ? spec : "").indexOf("/");
        fileEncoding = slash == -1 ? spec : spec.substring(0, slash);
        spec = slash == -1 ? spec : spec.substring(slash + 1);
        encodingName = spec;
    }

    /**
     * Decode a byte array using the current file encoding
     * @param c
     * @return String containing the decoded data
     */
    public String decode(byte[] c)
    {
        // An empty or null file encoding decodes with the platform default.
        return fileEncoding == null || fileEncoding.length() == 0 ? Base64Utils.newStringPlatform(c) :
            Base64Utils.newStringWithCharset(c, 0, c.length, fileEncoding);
    }
}
