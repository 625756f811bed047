/*
 * Iterates a private copy of a list of base URIs and returns each one resolved against a fixed
 * relative path, so callers can try the bases in order.
 */
package galnofen.android.core.api;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ApiURISelector implements Iterator<URI> {

    private final List<URI> backupList = new ArrayList<URI>();

    private final Iterator<URI> iterator;

    private final String relativePath;

    public ApiURISelector(List<URI> apiURIList, String relativePath) {
        this.backupList.addAll(apiURIList);
        this.iterator = this.backupList.iterator();
        this.relativePath = relativePath;
    }

    @Override
    public ApiURISelector clone(){
        // Starts again from the first base, and any entry dropped through remove() is also gone
        // from the copy.
        return new ApiURISelector(this.backupList, this.relativePath);
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public URI next() {
        return iterator.next().resolve(relativePath);
    }

    @Override
    public void remove() {
        iterator.remove();
    }

}
