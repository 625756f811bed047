// Stand-in for the MobileAppTracking SDK's event item (com.mobileapptracker.MATEventItem): an item
// name and up to five attributes.
package com.mobileapptracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class MATEventItem {
    private final List<String> fields;

    public MATEventItem(String item, String attribute1, String attribute2, String attribute3, String attribute4, String attribute5) {
        fields = new ArrayList<>(Arrays.asList(item, attribute1, attribute2, attribute3, attribute4, attribute5));
        fields.removeIf(Objects::isNull);
    }

    @Override
    public String toString() {
        return String.join(":", fields);
    }
}
