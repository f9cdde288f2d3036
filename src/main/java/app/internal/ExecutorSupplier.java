/*
 * A one-method interface whose get returns an untyped Object, so callers must cast it.
 */
package app.internal;

public interface ExecutorSupplier {
    Object get();
}
