/*
 * Supplies a new single-thread executor built with the shared UpdateListenerThreadFactory,
 * registering each executor with ExecutorRegistry before returning it as an Object.
 */
package app.assetpack;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.internal.ExecutorRegistry;
import app.internal.ExecutorSupplier;

public final class UpdateListenerExecutorFactory implements ExecutorSupplier {
    public UpdateListenerExecutorFactory() {
    }

    @Override
    public final Object get() {
        ExecutorService executor = Executors.newSingleThreadExecutor(UpdateListenerThreadFactory.INSTANCE);
        ExecutorRegistry.register(executor);
        return executor;
    }
}
