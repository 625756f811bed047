package galnofen.android.message;

import java.io.Serializable;

import galnofen.android.Attachment;
import galnofen.android.AttachmentSupport;
import galnofen.android.CargoSupport;
import galnofen.android.core.Structure;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class models a logical message.
 * <p>
 * A message consists primarily of body and optionally cargo and attachment.
 */
public class Message implements Serializable, AttachmentSupport, CargoSupport {

  private static final Logger logger = new Logger(Message.class);

  /**
   * Only rawData is serialized. data and attachment are rebuilt lazily from it after
   * deserialization.
   */
  protected String     rawData;
  protected transient Attachment attachment;
  protected transient JSONObject data;


  /**
   * Constructs this object with message data.
   * @param rawData The message data.
   */
  public Message(String rawData) {
    this.rawData = rawData;
  }


  /**
   * Constructs this object with message data.
   * @param data The message data.
   */
  public Message(JSONObject data) {
    // data must not be null.
    this.data = data;
    this.rawData = data.toString();
  }

  /** 
   * Returns incoming create timestamp, or 0 when absent.
   **/

  private long getCreateTS() {
    Long ts = JsonHelper.traverse(getData(),"creats").asLongObj(null);
    if (ts != null)
      return ts.longValue();
    else
      return 0L;
  }

  /** 
   * Returns incoming expire timestamp, or 0 when absent.
   **/
  private long getExpireTS() {
    Long ts = JsonHelper.traverse(getData(),"expts").asLongObj(null);
    if (ts != null)
      return ts.longValue();
    else
      return 0L;
  }
  
  /** 
   * Returns incoming message attachment definition. Refer to {@link galnofen.android.Attachment}
   * {@inheritDoc}
   **/
  public Attachment getAttachment() {
    // Parsed once, then cached.
    if (this.attachment == null)
      this.attachment = Structure.parseAttachment(getData(), null);
    return this.attachment;
  }

  /** 
   * Returns incoming message cargo.
   * {@inheritDoc}
   **/

  public JSONObject getCargo() {
    JSONObject body = this.getData();
    // Unlike the attachment, cargo is parsed again from "body" on every call.
    return Structure.parseCargo(JsonHelper.traverse(body,"body").asJSONObject(new JSONObject()));
  }

  /**
   * Parses rawData lazily. Invalid JSON is logged and null is returned, and parsing is tried again
   * on the next call because data stays null.
   */
  protected JSONObject getData() {
    if (this.data == null && rawData != null) {
      try {
        this.data = new JSONObject(this.rawData);
      }
      catch (JSONException e) {
        logger.e(e);
      }
    }
    return this.data;
  }

  /**
   * Returns incoming message source
   **/
  public String getSource() {
    return JsonHelper.traverse(this.getData(), "src").asString();
  }


  public String toString() {
    return String.format("src: %s %s", this.getSource(), 
      (this.getCargo() != null && this.getCargo().length() > 0)?"hasCargo":"noCargo");
  }

}
