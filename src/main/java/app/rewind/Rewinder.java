package app.rewind;

/**
 * Gives the wrapped data from its start on every get.
 */
public interface Rewinder<T> {
    T get();

    void release();

    interface Factory<T> {
        Class<T> getType();

        Rewinder<T> wrap(T data);
    }
}
