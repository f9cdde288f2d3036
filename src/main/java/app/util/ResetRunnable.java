/*
 * Runnable that calls reset(0) on the owner it was built with.
 */
package app.util;

final class ResetRunnable implements Runnable {
    private final ResetTarget owner;

    ResetRunnable(ResetTarget owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.reset(0);
    }
}
