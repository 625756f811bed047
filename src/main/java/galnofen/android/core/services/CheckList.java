/*
 * A thin facade over Store. It passes itself as the section argument to get and save, so its items
 * stay apart from other sections. init does nothing.
 */
package galnofen.android.core.services;

/**
 * Persisted items the SDK keeps across runs (the Store's "CheckList" section), as strings.
 */
public class CheckList implements Service {
    private final Store store;

    public CheckList(Store store) {
        this.store = store;
    }

    @Override
    public void init() {
    }

    public String get(String item) {
        return store.get(item, this);
    }

    public void set(String item, String value) {
        store.save(item, value, this);
    }
}
