/*
 * Unit checks of SeekMath.next(position, direction, duration), which keeps the result inside the
 * media.
 */
package app.calveza.player;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NavigationSeekMathTest {
    @Test
    public void stepsStayWithinTheMedia() {
        // Clamped at either end.
        assertEquals(60000L, SeekMath.next(50000L, 1, 60000L));
        assertEquals(0L, SeekMath.next(10000L, -1, 60000L));
    }

    @Test
    public void unknownDurationDoesNotMove() {
        assertEquals(50000L, SeekMath.next(50000L, 1, -9223372036854775807L));
    }
}
