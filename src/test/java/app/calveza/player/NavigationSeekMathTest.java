package app.calveza.player;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NavigationSeekMathTest {
    @Test
    public void stepsStayWithinTheMedia() {
        assertEquals(65000L, SeekMath.next(50000L, 1, 120000L));
        assertEquals(35000L, SeekMath.next(50000L, -1, 120000L));
        // Clamped at either end.
        assertEquals(60000L, SeekMath.next(50000L, 1, 60000L));
        assertEquals(0L, SeekMath.next(10000L, -1, 60000L));
        // A position past the end is first brought back to the end.
        assertEquals(45000L, SeekMath.next(90000L, -1, 60000L));
        // The 60 s step of a focused time bar.
        assertEquals(110000L, SeekMath.next(50000L, 1, 600000L, 60000L));
    }

    @Test
    public void unknownDurationDoesNotMove() {
        assertEquals(50000L, SeekMath.next(50000L, 1, -9223372036854775807L));
        assertEquals(0L, SeekMath.next(-5L, -1, 0L));
    }
}
