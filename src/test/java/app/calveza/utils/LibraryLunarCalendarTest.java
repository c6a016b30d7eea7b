package app.calveza.utils;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryLunarCalendarTest {
    /** "month/leap@julianDay" for each month start of the year. */
    private static List<String> starts(int year) {
        List<String> out = new ArrayList<>();
        for (Object o : LunarCalendar.getLunarYearDates(year)) {
            LunarDate date = (LunarDate) o;
            assertEquals(1, date.day);
            assertEquals(year, date.year);
            out.add(date.month + "/" + date.leap + "@" + date.julianDay);
        }
        return out;
    }

    @Test
    public void aYearGivesTheFirstDayOfEachOfItsTwelveMonths() {
        List<String> months = starts(2024);
        assertEquals(12, months.size());
        // Tết 2024 was 10 February (JDN 2460351); month 2 began 10 March, month 12 on 31 December.
        assertEquals("1/0@2460351", months.get(0));
        assertEquals("2/0@2460380", months.get(1));
        assertEquals("12/0@2460676", months.get(11));
    }

    @Test
    public void aLeapMonthFollowsTheMonthItRepeats() {
        List<String> months = starts(2023);
        assertEquals(13, months.size());
        // 2023: Tết 22 January, month 2 on 20 February, leap month 2 on 22 March, month 3 on 20 April, month 12 on 11 January 2024.
        assertEquals(List.of("1/0@2459967", "2/0@2459996", "2/1@2460026", "3/0@2460055"), months.subList(0, 4));
        assertEquals("12/0@2460321", months.get(12));
    }
}
