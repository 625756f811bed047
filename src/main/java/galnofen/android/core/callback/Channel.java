package galnofen.android.core.callback;

/**
 * Marker type with no methods; callback lists are keyed per channel.
 */
public interface Channel {
}
