/*
 * Moves a position one step forward or back, clamped to 0 through duration.
 */
package app.calveza.player;

public final class SeekMath {
    public static final long STEP = 15000L;

    public static long next(long position, int direction, long duration) {
        if (duration <= 0L) return Math.max(0L, position);
        return next(position, direction, duration, STEP);
    }

    public static long next(long position, int direction, long duration, long step) {
        if (duration <= 0L) return Math.max(0L, position);
        long bounded = Math.max(0L, Math.min(position, duration));
        // Example: position 50000, duration 60000, step 15000 gives 60000 forward and 35000 back.
        return direction > 0
                ? Math.min(duration, bounded + Math.min(step, duration - bounded))
                : Math.max(0L, bounded - step);
    }
}
