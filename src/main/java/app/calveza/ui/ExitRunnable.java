/*
 * Ends the whole process with exit status 0 when run, unless it was built with keepRunning set to
 * true.
 */
package app.calveza.ui;

public final class ExitRunnable implements Runnable {
    public final boolean keepRunning;

    public ExitRunnable(boolean keepRunning) {
        this.keepRunning = keepRunning;
    }

    @Override
    public final void run() {
        if (!keepRunning) {
            System.exit(0);
        }
    }
}
