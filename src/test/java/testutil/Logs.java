/*
 * Returns the messages ShadowLog recorded under one tag, in the order they were logged.
 */
package testutil;

import java.util.List;
import java.util.stream.Collectors;

import org.robolectric.shadows.ShadowLog;

/** The lines logged under a tag: the SDK stand-ins record what they were given there. */
public final class Logs {
    private Logs() {
    }

    public static List<String> lines(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }
}
