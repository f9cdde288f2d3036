/*
 * A single shared thread factory; each thread it makes runs the given task under the fixed name
 * "UpdateListenerExecutor".
 */
package app.assetpack;

import java.util.concurrent.ThreadFactory;

public final class UpdateListenerThreadFactory implements ThreadFactory {
    public static final UpdateListenerThreadFactory INSTANCE = new UpdateListenerThreadFactory();

    private UpdateListenerThreadFactory() {
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        return new Thread(runnable, "UpdateListenerExecutor");
    }
}
