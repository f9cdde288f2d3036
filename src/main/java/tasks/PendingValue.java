package tasks;

/**
 * A value that arrives later.
 */
public interface PendingValue<T> {
}
