/*
 * A single shared thread factory whose threads all carry one fixed name and otherwise keep the
 * defaults of new Thread.
 */
package app.assetpack;

import java.util.concurrent.ThreadFactory;

public final class AssetPackThreadFactory implements ThreadFactory {
    public static final AssetPackThreadFactory INSTANCE = new AssetPackThreadFactory();

    private AssetPackThreadFactory() {
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        return new Thread(runnable, "AssetPackBackgroundExecutor");
    }
}
