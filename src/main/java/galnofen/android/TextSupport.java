package galnofen.android;

/**
 * <p>Any class implementing this interface is capable of having variables
 */
public interface TextSupport {
    /**
     * Returns the text for the given variable name.
     */
    String getText(String name);
}
