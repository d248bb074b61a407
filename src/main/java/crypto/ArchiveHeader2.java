package crypto;

import java.util.Vector;

/**
 * What a key store tells of one certificate entry: its encoding in data and its details as text.
 */
public class ArchiveHeader2 {
    public byte[] data = new byte[0];
    public String url = "";
    public String path = "";
    public String copyright = "";
    public String language = "";
    public String label = "";
    public String description = "";
    public String note = "";
    public String title = "";
    public String author = "";
    public String publisher = "";
    public String summary = "";
    public String version = "";
    public String algorithm = "";
    public String signatureName = "";
    public String subject = "";
    public Vector links = new Vector();
    public boolean hidden = false;

    public void setData(byte[] data) {
        this.data = data;
    }
}
