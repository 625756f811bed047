package galnofen.android;

import org.json.JSONObject;

/**
 * <p>
 * Attachment is similar to File object, which resides a url link. By default,
 * a cargo(JSONObject) is also stored into Attachment, which is to hold additional
 * parameters or properties about the actual file.
 * </p>
 * 
 */
public class Attachment {
    private final String url;
    private final String checksum;
    private final String fileName;
    private final transient JSONObject cargo;
    /**
     * Argument order is fileName, url, checksum, cargo. A null cargo is replaced by an empty
     * JSONObject, so getCargo() never returns null.
     */
    public Attachment(String fileName,String url, String md5Checksum, JSONObject cargo) {
        this.url = url;
        this.checksum = md5Checksum;
        this.fileName = fileName;
        this.cargo = (cargo==null) ? new JSONObject() : cargo;
    }
    public JSONObject getCargo() {
        return cargo;
    }
    public String getChecksum() {
        return checksum;
    }
    public String getFileName() {
        return fileName;
    }
    public String getUrl() {
        return url;
    }
}
