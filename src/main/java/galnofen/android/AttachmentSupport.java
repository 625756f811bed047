package galnofen.android;

/**
 * <p>
 * Any class implementing this interface is capable of having an Attachment.<br/>
 * Refer to {@link Attachment}
 * </p>
 */
public interface AttachmentSupport {
    /**
     * Returns this object's Attachment; see Attachment for what it holds.
     */
    Attachment getAttachment();
}
