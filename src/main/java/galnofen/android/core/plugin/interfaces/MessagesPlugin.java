/*
 * Adds one poll, taking no arguments and returning nothing, to the Plugin contract.
 */
package galnofen.android.core.plugin.interfaces;

/**
 * A plugin that can poll its own service for messages.
 */
public interface MessagesPlugin extends Plugin {
    void checkMessages();
}
