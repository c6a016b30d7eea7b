package app.calveza.utils;

/** A day of the lunar calendar: day, month, year, leap (1 in a leap month) and its Julian day number. */
public final class LunarDate {
    public final int day;
    public final int month;
    public final int year;
    public final int leap;
    public final int julianDay;

    public LunarDate(int day, int month, int year, int leap, int julianDay) {
        this.day = day;
        this.month = month;
        this.year = year;
        this.leap = leap;
        this.julianDay = julianDay;
    }
}
