/*
 * Maps the short codes "c" and "t" to Credits and Text through each constant's toString. The
 * getType method turns any other code into UnKnown.
 */
package galnofen.android.core.messages;

public enum MessageType {

    Credits {
        @Override
        public String toString() {
            return "c";
        }
    },
    Text {
        @Override
        public String toString() {
            return "t";
        }
    },
    UnKnown {
        @Override
        public String toString() {
            return "unknown";
        }
    };

    public abstract String toString();

    public static MessageType getType(String type) {
        // The type must not be null, because type.equals is called on it.
        return type.equals(Credits.toString()) ? Credits : type.equals(Text.toString()) ? Text : UnKnown;
    }
}
