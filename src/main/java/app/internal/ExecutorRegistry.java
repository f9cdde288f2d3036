package app.internal;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;

/**
 * Keeps track of the executors handed out; an executor nobody uses any more drops out.
 */
public final class ExecutorRegistry {
    public static final Set<ExecutorService> registered =
            Collections.newSetFromMap(new WeakHashMap<ExecutorService, Boolean>());

    private ExecutorRegistry() {
    }

    public static void register(ExecutorService executor) {
        synchronized (registered) {
            registered.add(executor);
        }
    }
}
