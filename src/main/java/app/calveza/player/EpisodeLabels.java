/*
 * Tidies episode and language labels for display. A label of the form "episode · server" is split
 * at its last " · "; language reads a language tag from the server part, and episode strips season
 * and "Tập" prefixes from the episode part. keepSeason decides over the whole list whether season
 * prefixes stay, and list applies that one decision to every label. preferred, accepts and movie
 * work on a trailing bracketed language tag in a movie title.
 */
package app.calveza.player;

import java.text.Normalizer;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EpisodeLabels {
    private static final Pattern SEASON =
            Pattern.compile("(?iu)^\\s*Ph[aầ]n\\s*(\\d+)\\s*[·:–—-]\\s*");

    /**
     * NFD splits accents into marks that are then removed; đ does not decompose, so it is mapped
     * after lowercasing, which also turns Đ into d, giving "Thuyết Minh" as "thuyet minh".
     */
    private static String folded(String value) {
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").toLowerCase(Locale.US).replace('đ', 'd');
    }

    /**
     * Checks run in this order, so text with both "thuyet minh" and "vietsub" yields "Thuyết
     * minh"; no match yields "".
     */
    public static String language(String value) {
        String text = folded(value);
        if (text.contains("thuyet minh")) return "Thuyết minh";
        if (text.contains("long tieng")) return "Lồng tiếng";
        if (text.contains("vietsub") || text.contains("viet sub")) return "Vietsub";
        return "";
    }

    /**
     * Only the last bracket group counts: "Film (Vietsub)" gives "Vietsub", while "Film (2020)"
     * gives "".
     */
    public static String preferred(String movieName) {
        Matcher matcher = Pattern.compile("[\\[(]([^\\[\\]()]+)[\\])]\\s*$")
                .matcher(movieName == null ? "" : movieName);
        return matcher.find() ? language(matcher.group(1)) : "";
    }

    public static boolean accepts(String movieName, String label) {
        String preferred = preferred(movieName);
        // A title with no recognised tag accepts every label.
        return preferred.isEmpty() || preferred.equals(language(label));
    }

    /**
     * The bracket group is removed only when it is a recognised language, so "Film (2020)" keeps
     * its year.
     */
    public static String movie(String value) {
        String movieName = value == null ? "" : value;
        // Drop a trailing bracketed language tag from the title.
        return (preferred(movieName).isEmpty() ? movieName
                : movieName.replaceFirst("\\s*[\\[(][^\\[\\]()]+[\\])]\\s*$", "")).trim();
    }

    private static String name(String label) {
        int i = label.lastIndexOf(" · ");
        return i < 0 ? label : label.substring(0, i);
    }
    private static String server(String label) {
        int i = label.lastIndexOf(" · ");
        // The offset of 3 skips the " · " separator.
        return i < 0 ? "" : label.substring(i + 3);
    }

    /**
     * Returns true at the first season above 1, otherwise only when two or more distinct season
     * numbers appear; a list with only "Phần 1" prefixes gives false.
     */
    public static boolean keepSeason(List<String> labels) {
        Set<Integer> seen = new HashSet<>();
        for (String label : labels) {
            Matcher matcher = SEASON.matcher(name(label));
            if (matcher.find()) {
                int season = Integer.parseInt(matcher.group(1)); seen.add(season);
                if (season > 1) return true;
            }
        }
        return seen.size() > 1;
    }

    public static String episode(String raw, String server, boolean keepSeason) {
        String value = raw == null ? "" : raw.trim(), season = "";
        Matcher matcher = SEASON.matcher(value); if (matcher.find()) {
            // parseInt drops leading zeros, so "Phần 02" shows as "Phần 2"; a number too large for
            // int throws.
            if (keepSeason) season = "Phần " + Integer.parseInt(matcher.group(1)) + " · ";
            value = value.substring(matcher.end()).trim();
        }
        // Repeated prefixes with an optional ":", "." or "-" are removed, so "Tập: 05" leaves
        // "05".
        value = value.replaceFirst("(?iu)^(?:T[aậ]p\\s*[:.\\-]?\\s*)+", "").trim();
        // Leading zeros go but one digit stays: "05" becomes "5", "00" becomes "0".
        if (value.matches("\\d+")) value = value.replaceFirst("^0+(?!$)", "");
        String language = language(server);
        // Raw "Phần 2 - Tập 03", server "Vietsub #1" and keepSeason true give "Phần 2 · Tập 3
        // (Vietsub)".
        return season + "Tập " + (value.isEmpty() ? "?" : value) + (language.isEmpty() ? "" : " (" + language + ")");
    }

    public static String label(List<String> labels, int i) {
        // keepSeason is recomputed over all labels on each call, whereas list computes it once.
        String label = labels.get(i); return episode(name(label), server(label), keepSeason(labels));
    }

    public static CharSequence[] list(List<String> labels) {
        boolean keepSeason = keepSeason(labels);
        CharSequence[] out = new CharSequence[labels.size()];
        for (int i = 0; i < out.length; i++) {
            String label = labels.get(i); out[i] = episode(name(label), server(label), keepSeason);
        }
        return out;
    }
}
