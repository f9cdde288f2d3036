package app.resource;

/**
 * Data held for a consumer, with its size and type; release frees it.
 */
public interface DataResource<T> {
    T get();

    int size();

    void release();

    Class<T> getType();
}
