/*
 * Finds where each lunar month of a Gregorian year starts, using one packed integer per year and
 * counting days as Julian day numbers. getLunarYearDates relies on toJulianDayNumber for 1
 * January. It also decrypts AES/CBC data with the key from AppUtils.remoteDataKey, which is
 * separate from the calendar tables.
 */
package app.calveza.utils;

import android.util.Base64;

import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class LunarCalendar {
    /**
     * One packed entry per year, chosen by century and indexed by the year minus the century
     * start; getLunarYearDates describes the bit layout.
     */
    public static final int[] yearInfo1800 = {3193507, 5679952, 4336544, 2927457, 5415792, 3953128, 6345056, 4908208, 3631398, 5823136, 4479824, 3217106, 5647072, 4104928, 2679506, 5163344, 3724630, 6075680, 4634256, 3300772, 5789136, 4335056, 2926003, 5415600, 4040887, 6334800, 4895904, 3519141, 5942608, 4478384, 3156852, 5645680, 4215545, 6574768, 5138768, 3698006, 6183584, 4631376, 3299028, 5786336, 4367728, 2966867, 5296800, 3926183, 6346064, 4872864, 3452325, 5936592, 4606688, 3058356, 5547216, 4117176, 6599312, 5027152, 3692375, 6172064, 4756944, 3296629, 5786032, 4367536, 2991283, 5270160, 3845528, 6318928, 4991840, 3511141, 5935984, 4606320, 3172708, 5432480, 3992170, 6478480, 5135056, 3746518, 6171360, 4756192, 3328725, 5687632, 4248736, 2872483, 5289616, 3823527, 6313392, 4990416, 3577269, 5935792, 4499792, 3070292, 5551264, 3978576, 2648914, 5133744, 3811190, 6169968, 4739760, 3320485, 5695824, 4221600, 2800291, 5286736};
    public static final int[] yearInfo1900 = {3951576, 6441696, 5023088, 3691733, 6083168, 4512080, 3233108, 5658272, 4233936, 2774482, 5262048, 3843510, 6333648, 4772432, 3396181, 5813568, 4380320, 2928034, 5412272, 4147575, 6572400, 5022896, 3585205, 6056528, 4615504, 3222356, 5647200, 4232560, 2904818, 5261680, 3827046, 6214816, 4778576, 3369621, 5790416, 4467552, 3114723, 5411552, 4049111, 6474064, 5035168, 3528870, 5944656, 4609696, 3253684, 5645776, 4231888, 2806450, 5286224, 3716439, 6188192, 4765008, 3494741, 5787040, 4367792, 3097971, 5526192, 3975592, 6351184, 5008032, 3583654, 5942096, 4606816, 3189476, 5678448, 4215392, 2683491, 5167424, 3726151, 6084256, 4757200, 3427797, 5917392, 4367568, 2938036, 5419600, 3986776, 6337856, 4896160, 3626406, 6067632, 4606384, 3189108, 5678256, 4237904, 2730578, 5139744, 3779911, 6204256, 4756336, 3427061, 5917040, 4482224, 2913443, 5302864, 4024920, 6444704, 4893392, 3577557, 6066912};
    public static final int[] yearInfo2000 = {4639072, 3070292, 5559456, 4119120, 2782546, 5133984, 3712935, 6202832, 4887216, 3320501, 5810512, 4371616, 2931364, 5287248, 3954137, 6441888, 5023152, 3625334, 6050416, 4614448, 3176756, 5532320, 4107600, 2775890, 5262176, 3712742, 6202592, 4772448, 3336805, 5690656, 4250272, 2971299, 5396176, 3951355, 6441424, 5022928, 3657910, 5943888, 4502816, 3071269, 5551520, 4085200, 2774450, 5261744, 3843447, 6202544, 4762192, 3387989, 5795104, 4238688, 2968419, 5395312, 4082152, 6343024, 5002416, 3631270, 5954128, 4479648, 3122852, 5548752, 4215520, 2675427, 5163344, 3724631, 6214816, 4643152, 3300693, 5789344, 4368080, 2905556, 5395120, 3975608, 6465840, 4895888, 3454630, 5942608, 4609440, 3058532, 5547376, 4215472, 2797939, 5138736, 3697463, 6187680, 4762960, 3353301, 5778272, 4367728, 3035876, 5296480, 3860824, 6346016, 4905616, 3496614, 5920464, 4598496, 3189204, 5546704, 4116816, 2681170};
    public static final int[] yearInfo2100 = {5158176, 3725095, 6204832, 4871600, 3550645, 5916080, 4498096, 3060404, 5548368, 3978585, 6449952, 5025104, 3692390, 6050672, 4736368, 3302772, 5788336, 4221264, 2783571, 5266080, 3910311, 6203088, 4868832, 3515109, 5940560, 4379296, 3007140, 5428560, 4086459, 6444704, 5019344, 3754422, 6179504, 4630736, 3200181, 5681808, 4240720, 2780498, 5262752, 3904871, 6329712, 4868528, 3451253, 5924016, 4483728, 2931348, 5401424, 4074336, 2665313, 5018992, 3689190, 6082912, 4646048, 3075365, 5560976, 4217680, 2897619, 5253856, 3838935, 6329040, 4901200, 3331414, 5813408, 4372112, 3038612, 5395888, 4072954, 6563248, 5149360, 3582646, 6056272, 4617376, 3256997, 5549392, 4216224, 2796403, 5383536, 3822455, 6312624, 4876624, 3435862, 5790368, 4369232, 3036884, 5524192, 3974512, 2647250, 5034592, 3599014, 5952848, 4610720, 3190181, 5674448, 4213456, 2795955, 5285072, 3855031, 6206032, 4764992, 3396950};
    /**
     * The ten celestial stems in Vietnamese, in cycle order.
     */
    public static final String[] can = {"Giáp", "Ất", "Bính", "Đinh", "Mậu", "Kỷ", "Canh", "Tân", "Nhâm", "Quý"};
    /**
     * The twelve earthly branches in Vietnamese, in cycle order.
     */
    public static final String[] chi = {"Tý", "Sửu", "Dần", "Mão", "Thìn", "Tỵ", "Ngọ", "Mùi", "Thân", "Dậu", "Tuất", "Hợi"};

    /**
     * Returns an empty string for null input. Any failure, such as bad Base64, a key length AES
     * rejects or bad padding, is rethrown as a RuntimeException.
     */
    public static String decryptAes(byte[] data) {
        if (data == null) {
            return "";
        }
        try {
            // The Base64 text is decoded without line wrapping and used whole as the AES key, so
            // its decoded length must be 16, 24 or 32 bytes.
            byte[] key = Base64.decode(AppUtils.remoteDataKey.getKey().getBytes(), Base64.NO_WRAP);
            // The IV is taken from the first 16 bytes of the key
            byte[] iv = Arrays.copyOfRange(key, 0, 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            // The decrypted bytes are read as UTF-8.
            return new String(cipher.doFinal(data), "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lists the first day of every lunar month of the given year: 12 entries, or 13 when there is
     * a leap month. A year before 1800 gives a negative index and throws
     * ArrayIndexOutOfBoundsException, as does a year past the last table entry.
     */
    public static ArrayList getLunarYearDates(int year) {
        int info = year < 1900 ? yearInfo1800[year - 1800] : year < 2000 ? yearInfo1900[year - 1900] : year < 2100 ? yearInfo2000[year - 2000] : yearInfo2100[year - 2100];
        int[] monthLengthOptions = {29, 30};
        int[] monthLengths = new int[12];
        // Bits 0-3: leap month, bits 4-15: month lengths (month 12 in the lowest bit),
        // bit 16: leap month length, bits 17+: days from 1 January to the lunar new year
        int leapMonth = info & 15;
        // A clear bit means 29 days and a set bit means 30.
        int leapMonthLength = monthLengthOptions[(info >> 16) & 1];
        // The offset is added to the day number of 1 January, so the running count starts on lunar
        // new year.
        int julianDayNumber = toJulianDayNumber(1, 1, year) + (info >> 17);
        int monthBits = info >> 4;
        ArrayList dates = new ArrayList();
        for (int i = 0; i < 12; i++) {
            // Bit i fills index 11 - i, so bit 0 is month 12 and bit 11 is month 1.
            monthLengths[11 - i] = monthLengthOptions[(monthBits >> i) & 1];
        }
        // A leap month value of 0 means the year has none.
        if (leapMonth == 0) {
            for (int month = 1; month <= 12; month++) {
                // Each entry gets 1, the month, the year, a leap flag of 0 and the day number of
                // the month's first day. The count then moves on by that month's length.
                dates.add(new LunarDate(1, month, year, 0, julianDayNumber));
                julianDayNumber += monthLengths[month - 1];
            }
        } else {
            for (int month = 1; month <= leapMonth; month++) {
                dates.add(new LunarDate(1, month, year, 0, julianDayNumber));
                julianDayNumber += monthLengths[month - 1];
            }
            // The leap month repeats the month number with flag 1 and follows its regular month.
            // E.g. with leap month 4 the order is 1, 2, 3, 4, leap 4, then 5 to 12, giving 13
            // entries.
            dates.add(new LunarDate(1, leapMonth, year, 1, julianDayNumber));
            julianDayNumber += leapMonthLength;
            for (int month = leapMonth + 1; month <= 12; month++) {
                dates.add(new LunarDate(1, month, year, 0, julianDayNumber));
                julianDayNumber += monthLengths[month - 1];
            }
        }
        return dates;
    }

    /**
     * Converts a Gregorian date to its Julian day number with floor arithmetic. For 1 January
     * 2000: a = 1 and y = 6799, so 6799*365 + 1 + 306 = 2481942, and adding 1699, subtracting 67,
     * adding 16 and subtracting 32045 gives 2451545.
     */
    public static int toJulianDayNumber(int day, int month, int year) {
        // a is 1 for January and February and 0 otherwise, so the year counts from March and the
        // leap day falls at its end.
        int a = (int) Math.floor((14 - month) / 12.0d);
        int y = year + 4800 - a;
        int days = y * 365 + (day + (int) Math.floor(((a * 12 + month - 3) * 153 + 2) / 5.0d));
        double yearValue = y;
        return days + (int) Math.floor(yearValue / 4.0d) - (int) Math.floor(yearValue / 100.0d) + (int) Math.floor(yearValue / 400.0d) - 32045;
    }
}
