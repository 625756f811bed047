package galnofen.android.core;

import galnofen.android.Attachment;
import galnofen.android.util.JsonHelper;

import org.json.JSONObject;

public class Structure {
    /**
     * Returns defaultAttachment unchanged when data is null or has no "attachment" object. Otherwise it is
     * replaced by a new Attachment built from the four fields.
     */
    public static Attachment parseAttachment(JSONObject data, Attachment defaultAttachment) {
        if (data != null) {
            JSONObject attachment = JsonHelper.traverse(data, "attachment").asJSONObject();
            if (attachment != null) {
                defaultAttachment = new Attachment(JsonHelper.traverse(attachment, "fileName").asString(), JsonHelper.traverse(attachment, "url").asString(), JsonHelper.traverse(attachment, "checksum").asString(), JsonHelper.traverse(attachment, "cargo").asJSONObject());
            }
        }
        return defaultAttachment;
    }

    public static JSONObject parseCargo(JSONObject data) {
        // A fresh empty object is passed as the default for a missing "cargo".
        return JsonHelper.traverse(data, "cargo").asJSONObject(new JSONObject());
    }
}
