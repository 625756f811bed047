package galnofen.android.message;

import java.io.Serializable;

import galnofen.android.TextSupport;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.StringInterpolation;

import org.json.JSONObject;

/**
 * This class models a text message.
 * <p>
 * A message consists primarily of text, and optionally cargo and attachment.
 */
public class TextMessage extends Message implements Serializable, TextSupport {

  /**
   * Constructs this object with message data.
   * @param data The message data.
   */
  public TextMessage(JSONObject data) {
    super(data);
  }


  /** 
   * Returns message body text
   **/
  private String getText() {
    return JsonHelper.traverse(this.getData(), "body", "text").asString();
  }

  /** {@inheritDoc} **/
  public String getText(String defaultValue) {
    // A missing body counts as empty, so defaultValue is used.
    JSONObject body = JsonHelper.traverse(this.getData(), "body").asJSONObject(new JSONObject());
    // A copy of the body without "text" supplies interpolation values together with the full
    // message data.
    JSONObject cleaned = JsonHelper.mergeJSONObject(new JSONObject(), body);
    cleaned.remove("text");
    StringInterpolation interpolator = new StringInterpolation(this.getData(), cleaned);
    String text = body.has("text")?getText():defaultValue;
    // Interpolation applies to defaultValue as well.
    text = interpolator.interpolateString(text);
    return text;
  }


  public String toString() {
    return String.format("TextMessage:%s %s", getText(), super.toString());
  }

}
